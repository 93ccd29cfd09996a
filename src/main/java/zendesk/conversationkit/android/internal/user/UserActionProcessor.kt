/*
 * Turns each ActionPayload into an ActionResult for one signed-in conversation user, using the
 * REST client, the Faye realtime client and the local stores. process picks a private handler by
 * payload type. Handlers read and replace currentUser, whose conversations mostly carry only their
 * latest message, and write it to appStorage after each change. conversationsById caches full
 * conversations loaded from userStorage or the network, and only messages with SENT status are
 * written back to userStorage. Network handlers turn failures into Error results, but when
 * isRecoverable returns true they call handleFailure, which disconnects and clears every store
 * through revokeUser.
 */
package zendesk.conversationkit.android.internal.user

import com.squareup.moshi.JsonDataException
import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import zendesk.conversationkit.android.ConversationKitError
import zendesk.conversationkit.android.ConversationKitResult
import zendesk.conversationkit.android.ConversationKitSettings
import zendesk.conversationkit.android.internal.ActionPayload
import zendesk.conversationkit.android.internal.ActionProcessor
import zendesk.conversationkit.android.internal.ActionResult
import zendesk.conversationkit.android.internal.ClientDtoProvider
import zendesk.conversationkit.android.internal.ConversationKitStorage
import zendesk.conversationkit.android.internal.app.AppStorage
import zendesk.conversationkit.android.internal.faye.FayeClient
import zendesk.conversationkit.android.internal.isRecoverable
import zendesk.conversationkit.android.internal.rest.RestClientFiles
import zendesk.conversationkit.android.internal.rest.UserRestClient
import zendesk.conversationkit.android.internal.rest.model.ActivityDataDto
import zendesk.conversationkit.android.internal.rest.model.ActivityDataRequestDto
import zendesk.conversationkit.android.internal.rest.model.ActorTypeMapping
import zendesk.conversationkit.android.internal.rest.model.AuthorDto
import zendesk.conversationkit.android.internal.rest.model.CreateConversationRequestDto
import zendesk.conversationkit.android.internal.rest.model.MetadataDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageRequestDto
import zendesk.conversationkit.android.internal.rest.model.UpdateAppUserLocaleDto
import zendesk.conversationkit.android.internal.rest.model.UpdatePushTokenDto
import zendesk.conversationkit.android.internal.rest.model.UploadFileDto
import zendesk.conversationkit.android.internal.rest.model.UploadFileRequestDto
import zendesk.conversationkit.android.internal.rest.user.model.LoginRequestBody
import zendesk.conversationkit.android.internal.rest.user.model.LogoutRequestBody
import zendesk.conversationkit.android.model.ActivityData
import zendesk.conversationkit.android.model.ActivityEvent
import zendesk.conversationkit.android.model.ActivityType
import zendesk.conversationkit.android.model.AppUserMapper
import zendesk.conversationkit.android.model.AuthenticationType
import zendesk.conversationkit.android.model.AuthorRole
import zendesk.conversationkit.android.model.Conversation
import zendesk.conversationkit.android.model.ConversationKitConfig
import zendesk.conversationkit.android.model.ConversationMapper
import zendesk.conversationkit.android.model.Message
import zendesk.conversationkit.android.model.MessageContent
import zendesk.conversationkit.android.model.MessageMapper
import zendesk.conversationkit.android.model.MessageStatus
import zendesk.conversationkit.android.model.User
import zendesk.conversationkit.android.unwrap
import zendesk.logger.Logger

/**
 * settings, config and user only seed the public current* properties. jwtDecoder is a constructor
 * parameter with a default so that login can decode the payload JWT with a different decoder when
 * one is passed in.
 */
internal class UserActionProcessor(
    conversationKitSettings: ConversationKitSettings,
    config: ConversationKitConfig,
    user: User,
    private val sunCoFayeClient: FayeClient,
    private val userRestClient: UserRestClient,
    private val userStorage: UserStorage,
    private val appStorage: AppStorage,
    private val conversationKitStorage: ConversationKitStorage,
    private val restClientFiles: RestClientFiles,
    private val clientDtoProvider: ClientDtoProvider,
    private val jwtDecoder: Jwt.JwtDecoder = Jwt.JwtDecoder()
) : ActionProcessor {

    /**
     * Never reassigned. It is passed back inside the logout, user-created, login and revoked
     * results.
     */
    val currentSettings: ConversationKitSettings = conversationKitSettings

    val currentConfig: ConversationKitConfig = config

    /**
     * Replaced, never mutated, by refresh, login, send, receive, read-activity and
     * conversation-update paths. In most of these paths each conversation copy holds only its
     * newest message, so the full history lives in conversationsById and userStorage.
     */
    var currentUser: User = user
        private set

    /**
     * Full conversations keyed by conversation id. getPersistedConversation fills it from
     * userStorage, and every handler that changes a conversation writes the new copy back here.
     * Results report the conversation read from this map.
     */
    private val conversationsById = hashMapOf<String, Conversation>()

    // Serializes the handling of incoming messages.
    private val mutex = Mutex()

    /**
     * One handler per payload type. Connect and disconnect only drive the Faye client and report
     * Noop, and an event payload is passed through as EventReceived without touching any state.
     */
    override suspend fun process(action: ActionPayload): ActionResult = when (action) {
        is ActionPayload.NetworkConnectionPayload -> {
            processNetworkConnection(action)
        }
        ActionPayload.ConnectPayload -> {
            sunCoFayeClient.connect()
            ActionResult.Noop
        }
        ActionPayload.DisconnectPayload -> {
            sunCoFayeClient.disconnect()
            ActionResult.Noop
        }
        is ActionPayload.EventPayload -> {
            ActionResult.EventReceived(action.value)
        }
        ActionPayload.CreateUserPayload -> {
            processCreateUser()
        }
        ActionPayload.RefreshUserPayload -> {
            processRefreshUser()
        }
        is ActionPayload.LoginUserPayload -> {
            processLoginUser(action)
        }
        ActionPayload.LogoutUserPayload -> {
            processLogoutUser()
        }
        is ActionPayload.LocalePayload -> {
            processUpdateAppUserLocale(action)
        }
        is ActionPayload.CreateConversationPayload -> {
            processCreateConversation()
        }
        is ActionPayload.GetConversationPayload -> {
            processGetConversation(action)
        }
        is ActionPayload.RefreshConversationPayload -> {
            processRefreshConversation(action)
        }
        is ActionPayload.MessageReceivedPayload -> {
            processMessageReceived(action)
        }
        is ActionPayload.PrepareMessagePayload -> {
            processPrepareMessage(action)
        }
        is ActionPayload.SendMessagePayload -> {
            processSendMessage(action)
        }
        is ActionPayload.PushTokenPayload -> {
            preparePushToken(action)
        }
        is ActionPayload.UpdatePushPayload -> {
            updatePushToken(action)
        }
        is ActionPayload.SendActivityPayload -> {
            sendActivityData(action)
        }
        is ActionPayload.ActivityPayload -> {
            processActivity(action)
        }
        is ActionPayload.RealtimeConnectionPayload -> {
            processRealtimeConnection(action)
        }
        else -> {
            // Any payload type not matched above ends here: it is logged and reported as not
            // processed rather than thrown.
            Logger.w("UserActionProcessor", "$action cannot be processed.")
            ActionResult.ActionNotProcessed
        }
    }

    private fun processNetworkConnection(action: ActionPayload.NetworkConnectionPayload): ActionResult {
        return ActionResult.NetworkConnectionChanged(action.value)
    }

    private fun processRealtimeConnection(action: ActionPayload.RealtimeConnectionPayload): ActionResult {
        return ActionResult.RealtimeConnectionChanged(action.value)
    }

    /**
     * A user whose author is not JWT-authenticated is revoked locally with no server call. A JWT
     * user is first logged out on the server with a client DTO built from app id, device id and
     * push token. If that call or the client lookup throws, revokeUser is skipped, so local data
     * stays in place and the result carries the error.
     */
    private suspend fun processLogoutUser(): ActionResult.LogoutDone {
        val authenticationType = currentUser.author
        if (authenticationType !is AuthenticationType.Jwt) {
            return ActionResult.LogoutDone(currentSettings, currentConfig, revokeUser().result)
        }
        return try {
            val client = clientDtoProvider.getClient(
                currentSettings.appId,
                conversationKitStorage.getDeviceId(),
                conversationKitStorage.getPushToken()
            )
            userRestClient.logout(authenticationType.jwt, currentUser.id, LogoutRequestBody(client))
            ActionResult.LogoutDone(currentSettings, currentConfig, revokeUser().result)
        } catch (e: Throwable) {
            Logger.e("UserActionProcessor", "Failed to logout the user", e)
            ActionResult.LogoutDone(currentSettings, currentConfig, ConversationKitResult.Error(e))
        }
    }

    /**
     * Makes no request. It always reports UserCreationFailed, together with the stored device id.
     */
    private suspend fun processCreateUser(): ActionResult.UserCreated {
        return ActionResult.UserCreated(
            currentSettings,
            currentConfig,
            ConversationKitResult.Error(ConversationKitError.UserCreationFailed),
            conversationKitStorage.getDeviceId()
        )
    }

    /**
     * Fetches the app user with the current authorization header, then maps it with the configured
     * app id and the existing author, so the authentication type is kept across refreshes. The
     * catch for JsonDataException comes first, so a malformed body always yields a plain Error and
     * never reaches handleFailure, which would revoke the user.
     */
    private suspend fun processRefreshUser(): ActionResult {
        return try {
            val appUserResponse = userRestClient.getAppUser(currentUser.authorizationHeader())
            currentUser = AppUserMapper.map(appUserResponse, currentConfig.app.id, currentUser.author)
            appStorage.store(currentUser)
            ActionResult.User(ConversationKitResult.Success(currentUser))
        } catch (e: JsonDataException) {
            Logger.e("UserActionProcessor", "GET request for AppUser failed to decode malformed JSON response.", e)
            ActionResult.User(ConversationKitResult.Error(e))
        } catch (e: Throwable) {
            Logger.e("UserActionProcessor", "Failed to get appUser.", e)
            if (!isRecoverable(e)) {
                ActionResult.User(ConversationKitResult.Error(e))
            } else {
                handleFailure(e)
            }
        }
    }

    /**
     * Sends the message, swaps the local copy for the server copy in the full conversation, then
     * puts only the latest message by received into currentUser. For example, received values 10,
     * 30, 20 sort to 10, 20, 30 and only the message at 30 is kept. If no conversation is cached
     * or stored, currentUser is left unchanged and the result carries a null conversation.
     */
    private suspend fun processSendMessage(
        sendMessage: ActionPayload.SendMessagePayload
    ): ActionResult {
        return try {
            val sentMessage = sendMessageRestRequest(sendMessage)
            // Matches on the payload message's id. The server copy may carry a different id (an
            // upload takes the server messageId), so later lookups must use the returned message.
            val updatedConversation = transformPersistedConversation(sendMessage.conversationId) {
                if (it.id == sendMessage.message.id) sentMessage else it
            }
            if (updatedConversation != null) {
                currentUser = currentUser.copy(
                    conversations = currentUser.conversations.map {
                        if (it.id == sendMessage.conversationId) {
                            updatedConversation.copy(
                                messages = updatedConversation.messages.sortedBy { message -> message.received }.takeLast(1)
                            )
                        } else {
                            it
                        }
                    }
                )
                appStorage.store(currentUser)
            }
            ActionResult.MessageSent(
                ConversationKitResult.Success(sentMessage),
                sendMessage.conversationId,
                null,
                updatedConversation
            )
        } catch (e: JsonDataException) {
            Logger.e(
                "UserActionProcessor",
                "POST request for Sending Message failed to decode malformed JSON response.",
                e
            )
            // The message is marked FAILED before the result is built, so buildErrorResult finds
            // the FAILED copy inside the conversation.
            val conversation = markMessageAsFailed(sendMessage)
            buildErrorResult(sendMessage, conversation, e)
        } catch (e: Throwable) {
            Logger.e("UserActionProcessor", "Failed to send message.", e)
            // The message is marked FAILED even on the path that goes on to revoke the user.
            val conversation = markMessageAsFailed(sendMessage)
            if (!isRecoverable(e)) {
                buildErrorResult(sendMessage, conversation, e)
            } else {
                handleFailure(e)
            }
        }
    }

    /**
     * Returns null and changes nothing when the conversation is neither cached nor stored. Because
     * the helper persists only SENT messages, the FAILED copy lives in conversationsById only.
     */
    private suspend fun markMessageAsFailed(sendMessage: ActionPayload.SendMessagePayload): Conversation? {
        return transformPersistedConversation(sendMessage.conversationId) {
            if (it.id == sendMessage.message.id) it.copy(status = MessageStatus.FAILED) else it
        }
    }

    /**
     * Runs under the mutex because it reads the saved conversation, appends to it and writes it
     * back to both stores. Two receipts running at once could otherwise start from the same copy
     * and drop one message.
     */
    private suspend fun processMessageReceived(
        message: ActionPayload.MessageReceivedPayload
    ): ActionResult = mutex.withLock {
        val savedConversation = getPersistedConversation(message.conversationId)
        // A message counts as known if its id is already present, or if some saved message has the
        // same author userId while the incoming sourceId equals this device's id. For example, an
        // echo of a message sent from this device, sourceId equal to the device id, is ignored.
        // With no saved conversation nothing is known.
        val isAlreadyKnown = savedConversation?.messages?.any {
            it.id == message.message.id ||
                (it.author.userId == message.message.author.userId &&
                    conversationKitStorage.getDeviceId() == message.message.sourceId)
        } ?: false
        // With a saved conversation, the incoming message goes through
        // MessageMapper.withConversation with it. Otherwise it is used as received.
        val receivedMessage = savedConversation?.let {
            MessageMapper.withConversation(message.message, it)
        } ?: message.message
        // Built before the duplicate check but applied only after it. The matching summary
        // conversation is reduced to just the received message.
        val conversations = currentUser.conversations.map {
            if (it.id == message.conversationId) {
                it.copy(messages = listOf(receivedMessage))
            } else {
                it
            }
        }
        // A known message changes neither currentUser nor either store.
        if (isAlreadyKnown) {
            return@withLock ActionResult.Noop
        }
        currentUser = currentUser.copy(conversations = conversations)
        appStorage.store(currentUser)
        // The full history is extended only when a conversation was already cached or stored.
        // Otherwise conversationsById holds nothing for this id, and the result's conversation is
        // null.
        if (savedConversation != null) {
            val updatedConversation = savedConversation.copy(messages = savedConversation.messages + receivedMessage)
            userStorage.store(updatedConversation)
            conversationsById[message.conversationId] = updatedConversation
        }
        ActionResult.MessageReceived(
            receivedMessage,
            message.conversationId,
            conversationsById[message.conversationId]
        )
    }

    /**
     * Always goes to the network and ignores the cache, then merges the response with unsent local
     * messages through updateConversationInMemory.
     */
    private suspend fun processRefreshConversation(action: ActionPayload.RefreshConversationPayload): ActionResult {
        return try {
            val refreshedConversation = getConversationFromNetwork(action.value)
            ActionResult.ConversationRefreshed(
                ConversationKitResult.Success(updateConversationInMemory(refreshedConversation))
            )
        } catch (e: JsonDataException) {
            Logger.e("UserActionProcessor", "GET request for Conversation failed to decode malformed JSON response.", e)
            ActionResult.ConversationRefreshed(ConversationKitResult.Error(e))
        } catch (e: Throwable) {
            Logger.e("UserActionProcessor", "Failed to refresh conversation.", e)
            if (!isRecoverable(e)) {
                ActionResult.ConversationRefreshed(ConversationKitResult.Error(e))
            } else {
                handleFailure(e)
            }
        }
    }

    /**
     * If currentUser.jwt already equals the payload JWT, the current user is returned as Success
     * with no request. Otherwise the processor logs in on the server and switches to the returned
     * user. Any Exception yields an Error result and never revokes the user.
     */
    private suspend fun processLoginUser(
        loginUser: ActionPayload.LoginUserPayload,
    ): ActionResult {
        return if (currentUser.jwt == loginUser.value) {
            Logger.w("UserActionProcessor", "Login skipped: user with this JWT already logged in")
            ActionResult.Login(ConversationKitResult.Success(currentUser))
        } else {
            try {
                val client = clientDtoProvider.getClient(
                    currentSettings.appId,
                    conversationKitStorage.getDeviceId(),
                    conversationKitStorage.getPushToken()
                )
                // When the current user has a token, the body also carries the current user id and
                // that token, logged as merge=true. Otherwise it carries only the id decoded from
                // the JWT and the client. In both cases the id comes from jwtDecoder.decode passed
                // through unwrap, inside the try.
                val body = when (currentUser.token) {
                    null -> {
                        Logger.d("UserActionProcessor", "Building login request... [merge=false]")
                        LoginRequestBody(
                            unwrap(jwtDecoder.decode(loginUser.value)).id,
                            client
                        )
                    }
                    else -> {
                        Logger.d("UserActionProcessor", "Building login request... [merge=true]")
                        LoginRequestBody(
                            unwrap(jwtDecoder.decode(loginUser.value)).id,
                            client,
                            currentUser.id,
                            currentUser.token
                        )
                    }
                }
                val response = userRestClient.login(loginUser.value, body)
                val loggedInUser = AppUserMapper.map(
                    response,
                    currentConfig.app.id,
                    AuthenticationType.Jwt(loginUser.value)
                )
                // The new user is stored and made current before the Faye client is disconnected.
                // Nothing here reconnects it.
                appStorage.store(loggedInUser)
                currentUser = loggedInUser
                sunCoFayeClient.disconnect()
                ActionResult.LoginDone(
                    currentSettings,
                    currentConfig,
                    ConversationKitResult.Success(currentUser),
                    conversationKitStorage.getDeviceId()
                )
            } catch (e: Exception) {
                Logger.e("UserActionProcessor", "Failed to login", e)
                ActionResult.LoginDone(
                    currentSettings,
                    currentConfig,
                    ConversationKitResult.Error(e),
                    conversationKitStorage.getDeviceId()
                )
            }
        }
    }

    /**
     * Every outcome is Noop. Errors are only logged and never lead to revocation.
     */
    private suspend fun processUpdateAppUserLocale(value: ActionPayload.LocalePayload): ActionResult =
        try {
            val update = UpdateAppUserLocaleDto(value.value)
            userRestClient.updateLocale(currentUser.authorizationHeader(), update)
            ActionResult.Noop
        } catch (e: JsonDataException) {
            Logger.e("UserActionProcessor", "PUT request for AppUser failed to decode malformed JSON response.", e)
            ActionResult.Noop
        } catch (e: Throwable) {
            Logger.e("UserActionProcessor", "Failed to update app user locale.", e)
            ActionResult.Noop
        }

    /**
     * Registers the token for this device id and app id. The token is echoed in both the success
     * and the error result, so the caller knows which token the outcome refers to.
     */
    private suspend fun updatePushToken(value: ActionPayload.UpdatePushPayload): ActionResult {
        val pushToken = value.value
        return try {
            userRestClient.updatePushToken(
                currentUser.authorizationHeader(),
                conversationKitStorage.getDeviceId(),
                UpdatePushTokenDto(pushToken, currentSettings.appId)
            )
            ActionResult.PushTokenUpdated(ConversationKitResult.Success(Unit), pushToken)
        } catch (e: JsonDataException) {
            Logger.e(
                "UserActionProcessor",
                "PUT request for Updating Push Token failed to decode malformed JSON response.",
                e
            )
            ActionResult.PushTokenUpdated(ConversationKitResult.Error(e), pushToken)
        } catch (e: Throwable) {
            Logger.e("UserActionProcessor", "Failed to update push token.", e)
            if (!isRecoverable(e)) {
                ActionResult.PushTokenUpdated(ConversationKitResult.Error(e), pushToken)
            } else {
                handleFailure(e)
            }
        }
    }

    /**
     * Only CONVERSATION_READ changes state. Every other activity type goes to the typing handler,
     * which only forwards the event.
     */
    private suspend fun processActivity(value: ActionPayload.ActivityPayload): ActionResult {
        return when (value.value.activity) {
            ActivityData.CONVERSATION_READ -> {
                processConversationReadActivity(value.value)
            }
            else -> {
                processTypingActivity(value.value)
            }
        }
    }

    /**
     * Looks in the cache and userStorage first and reports true when found there. On a miss it
     * fetches from the network, merges through updateConversationInMemory and reports false, which
     * is also the flag on every error.
     */
    private suspend fun processGetConversation(action: ActionPayload.GetConversationPayload): ActionResult {
        return try {
            val conversation = getPersistedConversation(action.value)
            when (conversation) {
                null -> {
                    val fetchedConversation = getConversationFromNetwork(action.value)
                    ActionResult.Conversation(
                        ConversationKitResult.Success(updateConversationInMemory(fetchedConversation)),
                        false
                    )
                }
                else -> {
                    ActionResult.Conversation(ConversationKitResult.Success(conversation), true)
                }
            }
        } catch (e: JsonDataException) {
            Logger.e("UserActionProcessor", "GET request for Conversation failed to decode malformed JSON response.", e)
            ActionResult.Conversation(ConversationKitResult.Error(e), false)
        } catch (e: Throwable) {
            Logger.e("UserActionProcessor", "Failed to get conversation.", e)
            if (!isRecoverable(e)) {
                ActionResult.Conversation(ConversationKitResult.Error(e), false)
            } else {
                handleFailure(e)
            }
        }
    }

    /**
     * Ignores blank text. Otherwise it stamps the message with the current user's id and a display
     * name, and marks it PENDING. For example, givenName "Ana" with a null surname gives "Ana "
     * and trims to "Ana", and with both null the name is empty. Only conversationsById changes,
     * and nothing is written to storage.
     */
    private suspend fun processPrepareMessage(message: ActionPayload.PrepareMessagePayload): ActionResult {
        val content = message.message.content
        if (content is MessageContent.Text && content.text.isBlank()) {
            return ActionResult.Noop
        }
        val preparedMessage = message.message.copy(
            author = message.message.author.copy(
                userId = currentUser.id,
                displayName = "${currentUser.givenName ?: ""} ${currentUser.surname ?: ""}".trim()
            ),
            status = MessageStatus.PENDING
        )
        val conversation = getPersistedConversation(message.conversationId)
        val updatedConversation = if (conversation == null) {
            null
        } else {
            // Skip messages that are already known, including a form response that was already submitted.
            val isDuplicate = conversation.messages.contains(preparedMessage) ||
                conversation.messages.any {
                    (it.status == MessageStatus.PENDING || it.status == MessageStatus.SENT) &&
                        it.content is MessageContent.FormResponse &&
                        it.content == preparedMessage.content
                }
            if (isDuplicate) {
                return ActionResult.Noop
            }
            // A message with the same id, but not equal overall, replaces the cached one in place
            // and keeps its position. New ids are appended at the end.
            val messages = if (conversation.messages.any { it.id == preparedMessage.id }) {
                conversation.messages.map { if (it.id == preparedMessage.id) preparedMessage else it }
            } else {
                conversation.messages + preparedMessage
            }
            conversation.copy(messages = messages).also {
                conversationsById[message.conversationId] = it
            }
        }
        return ActionResult.MessagePrepared(preparedMessage, message.conversationId, updatedConversation)
    }

    /**
     * Does nothing if the user already has any conversation. Otherwise it creates one on the
     * server with the default PERSONAL type and merges it into memory.
     */
    private suspend fun processCreateConversation(): ActionResult {
        return try {
            when (currentUser.conversations.isNotEmpty()) {
                true -> {
                    ActionResult.Noop
                }
                false -> {
                    val conversation = createConversationFromNetwork()
                    ActionResult.ConversationCreated(
                        ConversationKitResult.Success(updateConversationInMemory(conversation))
                    )
                }
            }
        } catch (e: JsonDataException) {
            Logger.e(
                "UserActionProcessor",
                "POST request to create conversation failed to decode malformed JSON response.",
                e
            )
            ActionResult.ConversationCreated(ConversationKitResult.Error(e))
        } catch (e: Throwable) {
            Logger.e("UserActionProcessor", "Failed to create conversation.", e)
            if (!isRecoverable(e)) {
                ActionResult.ConversationCreated(ConversationKitResult.Error(e))
            } else {
                handleFailure(e)
            }
        }
    }

    /**
     * Every recoverable failure ends in a full revocation that carries the error.
     */
    private suspend fun handleFailure(e: Throwable): ActionResult {
        return revokeUser(e)
    }

    /**
     * Disconnects realtime, then clears files, user storage and app storage in that order. The
     * result is an Error wrapping e when one is given, and Success otherwise. processLogoutUser
     * calls it with no argument.
     */
    private suspend fun revokeUser(e: Throwable? = null): ActionResult.UserRevoked {
        sunCoFayeClient.disconnect()
        restClientFiles.clear()
        userStorage.clear()
        appStorage.clear()
        return ActionResult.UserRevoked(
            currentSettings,
            currentConfig,
            e?.let { ConversationKitResult.Error(it) } ?: ConversationKitResult.Success(Unit)
        )
    }

    /**
     * Stores the token locally only. The server learns of it through UpdatePushPayload or through
     * later client DTOs that read the stored token.
     */
    private suspend fun preparePushToken(value: ActionPayload.PushTokenPayload): ActionResult {
        conversationKitStorage.storePushToken(value.value)
        return ActionResult.PushTokenPrepared(value.value)
    }

    /**
     * An event without a role is ignored. For USER, the participant whose id matches the event's
     * userId gets unreadCount 0 and the event's lastRead, and the same updated copy becomes
     * myself. For BUSINESS, only businessLastRead changes. The change is written to appStorage,
     * userStorage and the cache only if the conversation is found.
     */
    private suspend fun processConversationReadActivity(activityEvent: ActivityEvent): ActionResult {
        val role = activityEvent.role ?: return ActionResult.Noop
        val id = activityEvent.conversationId
        val currentConversation = getPersistedConversation(id)
        if (currentConversation != null) {
            val updatedConversation = when (role) {
                AuthorRole.USER -> {
                    val participants = currentConversation.participants.map {
                        if (it.id == activityEvent.userId) {
                            it.copy(unreadCount = 0, lastRead = activityEvent.lastRead)
                        } else {
                            it
                        }
                    }
                    val myself = currentConversation.participants
                        .firstOrNull { it.id == activityEvent.userId }
                        ?.copy(unreadCount = 0, lastRead = activityEvent.lastRead)
                    currentConversation.copy(myself = myself, participants = participants)
                }
                AuthorRole.BUSINESS -> {
                    currentConversation.copy(businessLastRead = activityEvent.lastRead)
                }
            }
            // The summary entry is replaced by the whole updated conversation, not a one-message
            // copy.
            currentUser = currentUser.copy(
                conversations = currentUser.conversations.map {
                    if (it.id != id) {
                        it
                    } else {
                        updatedConversation
                    }
                }
            )
            appStorage.store(currentUser)
            userStorage.store(updatedConversation)
            conversationsById[id] = updatedConversation
        }
        // Reads the cache, so the conversation is null whenever no conversation was found above.
        return ActionResult.ActivityEventReceived(activityEvent, conversationsById[id])
    }

    /**
     * Changes no state. It attaches whatever conversation is already cached, without loading it
     * from storage.
     */
    private fun processTypingActivity(activityEvent: ActivityEvent): ActionResult {
        Logger.d("UserActionProcessor", "Process typing activity: ${activityEvent.activity}")
        return ActionResult.ActivityEventReceived(activityEvent, conversationsById[activityEvent.conversationId])
    }

    /**
     * The response is mapped against the current user id and stored in userStorage before it is
     * returned. Callers still need updateConversationInMemory to update currentUser and the cache.
     */
    private suspend fun createConversationFromNetwork(
        activityType: ActivityType = ActivityType.PERSONAL
    ): Conversation {
        val createConversationResponse = userRestClient.createConversation(
            currentUser.authorizationHeader(),
            buildCreateConversationRequestDto(activityType)
        )
        val conversationResponse = ConversationMapper.fromResponse(createConversationResponse, currentUser.id)
        return ConversationMapper.map(conversationResponse).also {
            userStorage.store(it)
        }
    }

    /**
     * Like creation, the fetched conversation goes to userStorage before any merge with unsent
     * local messages.
     */
    private suspend fun getConversationFromNetwork(id: String): Conversation {
        val getConversationResponse =
            userRestClient.getConversation(currentUser.authorizationHeader(), id)
        val conversationResponse = ConversationMapper.fromResponse(getConversationResponse, currentUser.id)
        return ConversationMapper.map(conversationResponse).also {
            userStorage.store(it)
        }
    }

    /**
     * The actor type is fixed to CONVERSATION_START, and the client DTO includes the stored push
     * token.
     */
    private suspend fun buildCreateConversationRequestDto(
        type: ActivityType
    ): CreateConversationRequestDto {
        val actorType = ActorTypeMapping.CONVERSATION_START
        val client = clientDtoProvider.getClient(
            currentSettings.appId,
            conversationKitStorage.getDeviceId(),
            conversationKitStorage.getPushToken()
        )
        return CreateConversationRequestDto(type, actorType, client)
    }

    /**
     * Unlike the other request builders, this one builds the client with a null push token. The
     * author carries the message's localId.
     */
    private suspend fun createSendMessageRequestDto(
        sendMessage: ActionPayload.SendMessagePayload
    ): SendMessageRequestDto {
        val appUserId = currentUser.id
        val role = AuthorRole.USER.value
        val client = clientDtoProvider.getClient(currentSettings.appId, conversationKitStorage.getDeviceId(), null)
        val author = AuthorDto(
            appUserId,
            role,
            client,
            sendMessage.message.localId
        )
        val sendMessageDto = MessageMapper.toSendMessageDto(sendMessage.message)
        return SendMessageRequestDto(author, sendMessageDto)
    }

    /**
     * Metadata is always an empty map. The body carries the local file's uri, name, size and MIME
     * type, and the author carries the message's localId.
     */
    private suspend fun createUploadFileRequestDto(
        localId: String,
        fileUpload: MessageContent.FileUpload
    ): UploadFileRequestDto {
        val appUserId = currentUser.id
        val role = AuthorRole.USER.value
        val client = clientDtoProvider.getClient(
            currentSettings.appId,
            conversationKitStorage.getDeviceId(),
            conversationKitStorage.getPushToken()
        )
        val author = AuthorDto(
            appUserId,
            role,
            client,
            localId
        )
        val metadata = MetadataDto(emptyMap())
        val messageDto = UploadFileDto(fileUpload.uri, fileUpload.name, fileUpload.size, fileUpload.mimeType)
        return UploadFileRequestDto(author, metadata, messageDto)
    }

    /**
     * Returns the cached copy when present. Otherwise it loads from userStorage, sets date to null
     * on every message, caches the result and returns it. A miss is not cached, so each later
     * lookup for that id goes to storage again.
     */
    private suspend fun getPersistedConversation(id: String): Conversation? {
        return when (val inMemoryConversation = conversationsById[id]) {
            null -> {
                val conversation = userStorage.getConversation(id)?.let {
                    val messagesCopy = it.messages.map { message -> message.copy(date = null) }
                    it.copy(messages = messagesCopy)
                }
                if (conversation != null) {
                    conversationsById[id] = conversation
                }
                conversation
            }
            else -> inMemoryConversation
        }
    }

    /**
     * Sends only the activity type, with an author that has no localId. Success and
     * non-recoverable errors both give Noop. Only errors that isRecoverable accepts revoke the
     * user.
     */
    private suspend fun sendActivityData(value: ActionPayload.SendActivityPayload): ActionResult {
        return try {
            val appUserId = currentUser.id
            val role = AuthorRole.USER.value
            val client = clientDtoProvider.getClient(
                currentSettings.appId,
                conversationKitStorage.getDeviceId(),
                conversationKitStorage.getPushToken()
            )
            val author = AuthorDto(
                appUserId,
                role,
                client
            )
            val data = ActivityDataDto(value.activityData.type)
            val createActivity = ActivityDataRequestDto(author, data)
            userRestClient.sendActivity(currentUser.authorizationHeader(), value.conversationId, createActivity)
            ActionResult.Noop
        } catch (e: JsonDataException) {
            Logger.e(
                "UserActionProcessor",
                "POST request for Sending Activity Data failed to decode malformed JSON response.",
                e
            )
            ActionResult.Noop
        } catch (e: Throwable) {
            Logger.e("UserActionProcessor", "Failed to send activity data.", e)
            if (!isRecoverable(e)) {
                ActionResult.Noop
            } else {
                handleFailure(e)
            }
        }
    }

    /**
     * The summary entry is removed and re-added with only its last message, so it moves to the end
     * of currentUser.conversations. The full copy then merges the server messages with cached
     * PENDING and FAILED ones. For example, server [m1 SENT] and cache [m1, m2 PENDING] union to
     * [m1, m2]: m1 takes the cached date and localId, m2 stays as is, and the list is sorted by
     * received.
     */
    private suspend fun updateConversationInMemory(conversation: Conversation): Conversation {
        currentUser = currentUser.copy(
            conversations = currentUser.conversations.filter { it.id != conversation.id } +
                conversation.copy(messages = conversation.messages.takeLast(1))
        )
        appStorage.store(currentUser)

        val cachedConversation = conversationsById[conversation.id]
        val cachedMessages = cachedConversation?.messages ?: emptyList()
        val unsentMessages = cachedMessages.filter {
            it.status == MessageStatus.PENDING || it.status == MessageStatus.FAILED
        }
        // Keep the local date and id, and the local file of an uploaded image, for messages already in memory.
        val newMessages = conversation.messages.union(unsentMessages).map { m ->
            val localMessage = cachedMessages.find { it.id == m.id }
            when {
                // Server messages with no cached counterpart are kept exactly as received.
                localMessage == null -> m
                // An image from the server whose cached copy is still a file upload keeps the
                // local file uri as localUri, along with the cached date and localId.
                m.content is MessageContent.Image && localMessage.content is MessageContent.FileUpload -> {
                    m.copy(
                        date = localMessage.date,
                        content = m.content.copy(
                            localUri = localMessage.content.uri
                        ),
                        localId = localMessage.localId
                    )
                }
                else -> m.copy(date = localMessage.date, localId = localMessage.localId)
            }
        }
        // Sorting by received puts merged unsent messages in order among the server messages
        // before the copy is cached and returned.
        val mergedConversation = conversation.copy(messages = newMessages.sortedBy { it.received })
        conversationsById[conversation.id] = mergedConversation
        return mergedConversation
    }

    /**
     * File uploads go to the upload endpoint and return the local message with the server
     * messageId and SENT status. Other content goes through sendMessage, and the first returned
     * message is mapped with the local date and localId. first() throws NoSuchElementException on
     * an empty list, and processSendMessage catches that as a Throwable.
     */
    @Throws(IOException::class)
    private suspend fun sendMessageRestRequest(message: ActionPayload.SendMessagePayload): Message {
        val content = message.message.content
        return if (content is MessageContent.FileUpload) {
            val uploadFileResponse = userRestClient.uploadFile(
                currentUser.authorizationHeader(),
                message.conversationId,
                createUploadFileRequestDto(message.message.localId, content)
            )
            message.message.copy(id = uploadFileResponse.messageId, status = MessageStatus.SENT)
        } else {
            val sendMessageResponse = userRestClient.sendMessage(
                currentUser.authorizationHeader(),
                message.conversationId,
                createSendMessageRequestDto(message)
            )
            MessageMapper.fromResponse(
                sendMessageResponse.messages.first(),
                message.message.date,
                message.message.localId
            )
        }
    }

    /**
     * Applies transform to every message. The cache keeps all statuses, including PENDING and
     * FAILED. Returns null without side effects when no conversation is found.
     */
    private suspend fun transformPersistedConversation(
        id: String,
        transform: (Message) -> Message
    ): Conversation? {
        return getPersistedConversation(id)?.let { conversation ->
            val messages = conversation.messages.map(transform)
            val updatedConversation = conversation.copy(messages = messages)
            // Only sent messages are persisted.
            userStorage.store(
                updatedConversation.copy(
                    messages = updatedConversation.messages.filter { it.status == MessageStatus.SENT }
                )
            )
            conversationsById[id] = updatedConversation
            updatedConversation
        }
    }

    /**
     * Prefers the copy already in the conversation, which markMessageAsFailed has set to FAILED.
     * Without a conversation, or without a match by id, it falls back to the payload message
     * marked FAILED.
     */
    private fun buildErrorResult(
        sendMessage: ActionPayload.SendMessagePayload,
        conversation: Conversation?,
        error: Throwable
    ): ActionResult {
        val message = conversation?.messages?.find { it.id == sendMessage.message.id }
            ?: sendMessage.message.copy(status = MessageStatus.FAILED)
        return ActionResult.MessageSent(
            ConversationKitResult.Error(error),
            sendMessage.conversationId,
            message,
            conversation
        )
    }
}
