/*
 * Lists the inputs an ActionProcessor accepts, one subclass per action. Actions that need no data
 * are objects; the rest are data classes that carry the connection status, event, id, locale,
 * token, message or activity the action needs. Most pair by name with an ActionResult subclass.
 */
package zendesk.conversationkit.android.internal

import zendesk.conversationkit.android.ConnectionStatus
import zendesk.conversationkit.android.ConversationKitEvent
import zendesk.conversationkit.android.model.ActivityData
import zendesk.conversationkit.android.model.ActivityEvent
import zendesk.conversationkit.android.model.Message

internal sealed class ActionPayload {
    data class NetworkConnectionPayload(val value: ConnectionStatus) : ActionPayload()
    data class RealtimeConnectionPayload(val value: ConnectionStatus) : ActionPayload()
    data object ConnectPayload : ActionPayload()
    data object DisconnectPayload : ActionPayload()
    data class EventPayload(val value: ConversationKitEvent) : ActionPayload()
    data object CreateUserPayload : ActionPayload()
    data object RefreshUserPayload : ActionPayload()
    /**
     * value is the JWT itself, without any "Bearer " prefix.
     */
    data class LoginUserPayload(val value: String) : ActionPayload()
    data object LogoutUserPayload : ActionPayload()
    data class LocalePayload(val value: String) : ActionPayload()
    data object CreateConversationPayload : ActionPayload()
    /**
     * value is the conversation id.
     */
    data class GetConversationPayload(val value: String) : ActionPayload()
    /**
     * value is the id of the conversation to fetch again.
     */
    data class RefreshConversationPayload(val value: String) : ActionPayload()
    data class MessageReceivedPayload(val message: Message, val conversationId: String) : ActionPayload()
    /**
     * The message is new and not yet sent; the Example sends the message from the MessagePrepared
     * result, not this one.
     */
    data class PrepareMessagePayload(val message: Message, val conversationId: String) : ActionPayload()
    data class SendMessagePayload(val message: Message, val conversationId: String) : ActionPayload()
    data class PushTokenPayload(val value: String) : ActionPayload()
    data class UpdatePushPayload(val value: String) : ActionPayload()
    /**
     * The activity is named by an ActivityData constant, whose type field holds its wire string.
     */
    data class SendActivityPayload(val activityData: ActivityData, val conversationId: String) : ActionPayload()
    data class ActivityPayload(val value: ActivityEvent) : ActionPayload()
}
