/*
 * Gives the JSON shapes of UserService requests and replies, read and written by the shared moshi.
 * Requests name their sender with an AuthorDto holding a ClientDto for the device. Replies nest
 * conversations with their participants and messages, which ConversationMapper and AppUserMapper
 * turn into models. Moshi leaves null fields out of the JSON it writes, so unused optional fields
 * are not sent.
 */
package zendesk.conversationkit.android.internal.rest.model

import com.squareup.moshi.Json
import java.util.Date
import zendesk.conversationkit.android.model.ActivityType

/**
 * pushNotificationToken is null when the device has no token.
 */
internal data class ClientDto(val id: String, val platform: String, val appId: String, val pushNotificationToken: String?)

/**
 * role is an AuthorRole value; localId is the sending device's id of the message.
 */
internal data class AuthorDto(val appUserId: String, val role: String, val client: ClientDto, val localId: String? = null)

internal data class ActivityDataDto(val type: String)

internal data class ActivityDataRequestDto(val author: AuthorDto, val activity: ActivityDataDto)

internal enum class ActorTypeMapping {
    @Json(name = "conversation:start")
    CONVERSATION_START
}

/**
 * type PERSONAL is written as "personal" and intent as "conversation:start".
 */
internal data class CreateConversationRequestDto(val type: ActivityType, val intent: ActorTypeMapping, val client: ClientDto)

internal data class MetadataDto(val values: Map<String, String>)

/**
 * type names the kind of message; fields that the kind does not use stay null and so are left out.
 */
internal data class SendMessageDto(
    val type: String,
    val text: String? = null,
    val quotedMessageId: String? = null,
    val fields: Map<String, String>? = null
)

internal data class SendMessageRequestDto(val author: AuthorDto, val message: SendMessageDto)

internal data class UpdateAppUserLocaleDto(val locale: String)

internal data class UpdatePushTokenDto(val pushNotificationToken: String, val appId: String)

/**
 * Has the same fields as MessageContent.FileUpload; uri must be a file: URI for
 * UserRestClient.uploadFile.
 */
internal data class UploadFileDto(val uri: String, val name: String, val size: Long, val mimeType: String)

internal data class UploadFileRequestDto(val author: AuthorDto, val metadata: MetadataDto, val upload: UploadFileDto)

internal data class AppUserDto(val id: String, val givenName: String?, val surname: String?)

/**
 * lastRead is parsed as RFC 3339 and is null when absent.
 */
internal data class ParticipantDto(val appUserId: String, val unreadCount: Int, val lastRead: Date?)

internal data class ConversationDto(val id: String, val participants: List<ParticipantDto>, val businessLastRead: Date?)

/**
 * received is in seconds; sourceId is the id of the client that sent the message.
 */
internal data class MessageDto(
    val id: String,
    val authorId: String,
    val name: String?,
    val type: String,
    val text: String? = null,
    val mediaUrl: String? = null,
    val mediaType: String? = null,
    val mediaSize: Long? = null,
    val quotedMessageId: String? = null,
    val fields: Map<String, String>? = null,
    val received: Double,
    val sourceId: String?
)

/**
 * sessionToken becomes User.token in AppUserMapper and may be null.
 */
internal data class AppUserResponseDto(
    val appUser: AppUserDto,
    val conversations: List<ConversationResponseDto>,
    val sessionToken: String?
)

/**
 * messages arrive in the server's order; ConversationMapper.map sorts them later.
 */
internal data class ConversationResponseDto(val conversation: ConversationDto, val messages: List<MessageDto>)

internal data class SendMessageResponseDto(val messages: List<MessageDto>)

/**
 * Only the new message's id comes back.
 */
internal data class UploadFileResponseDto(val messageId: String)
