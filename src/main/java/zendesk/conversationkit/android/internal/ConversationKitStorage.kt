package zendesk.conversationkit.android.internal

import java.io.File
import java.util.UUID

/**
 * Keeps the device id and the push token as files in directory.
 */
internal class ConversationKitStorage(private val directory: File) {
    private val deviceIdFile = File(directory, "deviceId")
    private val pushTokenFile = File(directory, "pushToken")

    /**
     * A random UUID, made on the first call and kept from then on.
     */
    @Synchronized
    fun getDeviceId(): String {
        if (!deviceIdFile.exists()) {
            directory.mkdirs()
            deviceIdFile.writeText(UUID.randomUUID().toString())
        }
        return deviceIdFile.readText()
    }

    fun getPushToken(): String? = if (pushTokenFile.exists()) pushTokenFile.readText() else null

    fun storePushToken(pushToken: String) {
        directory.mkdirs()
        pushTokenFile.writeText(pushToken)
    }
}
