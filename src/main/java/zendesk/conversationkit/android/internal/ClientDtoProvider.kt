package zendesk.conversationkit.android.internal

import zendesk.conversationkit.android.internal.rest.model.ClientDto

/**
 * Describes this device to the server: the client id is the device id.
 */
internal class ClientDtoProvider {
    fun getClient(appId: String, deviceId: String, pushToken: String?): ClientDto =
        ClientDto(id = deviceId, platform = "android", appId = appId, pushNotificationToken = pushToken)
}
