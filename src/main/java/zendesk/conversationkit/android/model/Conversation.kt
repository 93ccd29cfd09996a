/*
 * Holds the conversation model, with the current user's participant picked out as myself, and the
 * app config.
 */
package zendesk.conversationkit.android.model

import java.util.Date

internal data class Conversation(
    val id: String,
    val participants: List<Participant>,
    val myself: Participant?,
    val businessLastRead: Date?,
    val messages: List<Message>
)

/**
 * id is the participating user's id.
 */
internal data class Participant(val id: String, val unreadCount: Int, val lastRead: Date?)

/**
 * The config holds only the app id.
 */
internal data class ConversationKitConfig(val app: App) {
    data class App(val id: String)
}
