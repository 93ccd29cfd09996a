/*
 * Lists the outcomes an ActionProcessor returns. Results that can fail hold a
 * ConversationKitResult, so a failure is a value: the caller casts to the subclass it expects and
 * then checks Success or Error, as the Example does. Noop and ActionNotProcessed carry no data.
 * UserCreated, LoginDone, LogoutDone and UserRevoked also carry the settings and config that a
 * processor is built from.
 */
package zendesk.conversationkit.android.internal

import zendesk.conversationkit.android.ConnectionStatus
import zendesk.conversationkit.android.ConversationKitEvent
import zendesk.conversationkit.android.ConversationKitResult
import zendesk.conversationkit.android.ConversationKitSettings
import zendesk.conversationkit.android.model.ActivityEvent
import zendesk.conversationkit.android.model.ConversationKitConfig
import zendesk.conversationkit.android.model.Message
import zendesk.conversationkit.android.model.Conversation as ConversationModel
import zendesk.conversationkit.android.model.User as UserModel

internal sealed class ActionResult {
    data object Noop : ActionResult()
    data object ActionNotProcessed : ActionResult()
    data class NetworkConnectionChanged(val connectionStatus: ConnectionStatus) : ActionResult()
    data class RealtimeConnectionChanged(val connectionStatus: ConnectionStatus) : ActionResult()
    data class EventReceived(val event: ConversationKitEvent) : ActionResult()
    /**
     * deviceId is returned together with the created user.
     */
    data class UserCreated(
        val settings: ConversationKitSettings,
        val config: ConversationKitConfig,
        val result: ConversationKitResult<UserModel>,
        val deviceId: String
    ) : ActionResult()
    /**
     * Holds the user from a user action, or the Error that stopped it.
     */
    data class User(val result: ConversationKitResult<UserModel>) : ActionResult()
    data class Login(val result: ConversationKitResult<UserModel>) : ActionResult()

    /**
     * On success the caller builds a new processor for the logged-in user.
     */
    data class LoginDone(
        val settings: ConversationKitSettings,
        val config: ConversationKitConfig,
        val result: ConversationKitResult<UserModel>,
        val deviceId: String
    ) : ActionResult()
    /**
     * The result is Unit on success; there is no user left to return.
     */
    data class LogoutDone(
        val settings: ConversationKitSettings,
        val config: ConversationKitConfig,
        val result: ConversationKitResult<Unit>
    ) : ActionResult()
    /**
     * Has the same shape as LogoutDone: settings, config and a Unit result.
     */
    data class UserRevoked(
        val settings: ConversationKitSettings,
        val config: ConversationKitConfig,
        val result: ConversationKitResult<Unit>
    ) : ActionResult()
    /**
     * Holds the conversation model from a create-conversation call; the Example reads its id.
     */
    data class ConversationCreated(val result: ConversationKitResult<ConversationModel>) : ActionResult()

    /**
     * isFromStorage is true when the conversation was served locally.
     */
    data class Conversation(val result: ConversationKitResult<ConversationModel>, val isFromStorage: Boolean) : ActionResult()
    /**
     * Holds the conversation as fetched again for a refresh action.
     */
    data class ConversationRefreshed(val result: ConversationKitResult<ConversationModel>) : ActionResult()
    /**
     * conversation is nullable, so a message can be reported even when no conversation model comes
     * with it.
     */
    data class MessageReceived(val message: Message, val conversationId: String, val conversation: ConversationModel?) :
        ActionResult()
    /**
     * message is the version to send next, as the Example passes it on to SendMessagePayload.
     */
    data class MessagePrepared(val message: Message, val conversationId: String, val conversation: ConversationModel?) :
        ActionResult()

    /**
     * message is set only on failure: the FAILED copy of the message that was sent.
     */
    data class MessageSent(
        val result: ConversationKitResult<Message>,
        val conversationId: String,
        val message: Message?,
        val conversation: ConversationModel?
    ) : ActionResult()
    data class PushTokenPrepared(val pushToken: String) : ActionResult()
    /**
     * pushToken is kept even when the result is an Error, so the caller knows which token the
     * attempt was for.
     */
    data class PushTokenUpdated(val result: ConversationKitResult<Unit>, val pushToken: String) : ActionResult()
    /**
     * conversation is nullable and may be absent for an event.
     */
    data class ActivityEventReceived(val activityEvent: ActivityEvent, val conversation: ConversationModel?) : ActionResult()
}
