package zendesk.conversationkit.android.model

import com.squareup.moshi.JsonDataException
import java.util.Date
import zendesk.conversationkit.android.internal.rest.model.MessageDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageDto

internal object MessageMapper {

    /**
     * A message from the server is SENT. A type that the model lacks is an error.
     */
    fun fromResponse(dto: MessageDto, date: Date?, localId: String): Message = Message(
        id = dto.id,
        author = Author(dto.authorId, dto.name ?: ""),
        status = MessageStatus.SENT,
        received = dto.received,
        date = date,
        content = when (dto.type) {
            "text" -> MessageContent.Text(requireNotNull(dto.text))
            "image" -> MessageContent.Image(requireNotNull(dto.mediaUrl), requireNotNull(dto.mediaType), requireNotNull(dto.mediaSize))
            "file" -> MessageContent.File(requireNotNull(dto.mediaUrl), requireNotNull(dto.mediaType), requireNotNull(dto.mediaSize))
            "formResponse" -> MessageContent.FormResponse(requireNotNull(dto.quotedMessageId), dto.fields.orEmpty())
            else -> throw JsonDataException("Unknown message type ${dto.type}")
        },
        localId = localId,
        sourceId = dto.sourceId
    )

    /**
     * Only text and form responses are sent as messages; files are uploaded.
     */
    fun toSendMessageDto(message: Message): SendMessageDto = when (val content = message.content) {
        is MessageContent.Text -> SendMessageDto("text", text = content.text)
        is MessageContent.FormResponse ->
            SendMessageDto("formResponse", quotedMessageId = content.quotedMessageId, fields = content.fields)
        else -> throw IllegalArgumentException("${content::class.simpleName} is not sent as a message")
    }

    /**
     * A message that arrives in a conversation has been sent, and takes its author's name from
     * that conversation's earlier messages when it carries none.
     */
    fun withConversation(message: Message, conversation: Conversation): Message {
        val displayName = message.author.displayName.ifEmpty {
            conversation.messages.lastOrNull { it.author.userId == message.author.userId }?.author?.displayName.orEmpty()
        }
        return message.copy(author = message.author.copy(displayName = displayName), status = MessageStatus.SENT)
    }
}
