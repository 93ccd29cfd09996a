package zendesk.conversationkit.android.internal.rest

import java.io.File

/**
 * The folder of files that the REST client keeps for the user.
 */
internal class RestClientFiles(private val directory: File) {
    fun clear() {
        directory.listFiles()?.forEach { it.deleteRecursively() }
    }
}
