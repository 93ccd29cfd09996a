/*
 * Gives the activity kinds with their wire strings, the event that reports one for a conversation,
 * and the type sent when a conversation is created.
 */
package zendesk.conversationkit.android.model

import com.squareup.moshi.Json
import java.util.Date

internal enum class ActivityData(val type: String) {
    CONVERSATION_READ("conversation:read"),
    TYPING_START("typing:start"),
    TYPING_STOP("typing:stop")
}

internal data class ActivityEvent(
    val conversationId: String,
    val activity: ActivityData,
    val role: AuthorRole?,
    val userId: String?,
    val lastRead: Date?
)

internal enum class ActivityType {
    @Json(name = "personal")
    PERSONAL
}
