package zendesk.conversationkit.android.model

import java.util.Date

/**
 * received is the server's time in seconds; date is the local time of a message made here.
 */
internal data class Message(
    val id: String,
    val author: Author,
    val status: MessageStatus,
    val received: Double,
    val date: Date?,
    val content: MessageContent,
    val localId: String,
    val sourceId: String? = null
)

internal data class Author(val userId: String, val displayName: String)

internal sealed class MessageContent {
    data class Text(val text: String) : MessageContent()
    data class Image(val mediaUrl: String, val mediaType: String, val mediaSize: Long, val localUri: String? = null) :
        MessageContent()
    data class File(val mediaUrl: String, val mediaType: String, val mediaSize: Long) : MessageContent()

    /**
     * A local file, at a file: uri, to be uploaded.
     */
    data class FileUpload(val uri: String, val name: String, val size: Long, val mimeType: String) : MessageContent()
    data class FormResponse(val quotedMessageId: String, val fields: Map<String, String>) : MessageContent()
}

internal enum class MessageStatus { PENDING, SENT, FAILED }

internal enum class AuthorRole(val value: String) {
    USER("appUser"),
    BUSINESS("business")
}
