/*
 * Runs UserActionProcessor end to end against StandInServer, with real REST, realtime, file and
 * storage clients pointed at the server's URL and at a TemporaryFolder. Each test calls process
 * synchronously with action payloads, then checks the ActionResult along with what the server and
 * the on-disk storage hold afterwards. Most tests first log in with a JWT, so an account exists on
 * the server and the processor has a user with an id, token and JWT. JUnit builds a new instance
 * for each test, so every test starts with an empty folder and a server with no accounts, and stop
 * shuts that server down afterwards.
 */
package zendesk.conversationkit.android.internal.user

import com.squareup.moshi.JsonDataException
import java.util.Base64
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import zendesk.conversationkit.android.ConnectionStatus.CONNECTED
import zendesk.conversationkit.android.ConnectionStatus.DISCONNECTED
import zendesk.conversationkit.android.ConversationKitError
import zendesk.conversationkit.android.ConversationKitEvent
import zendesk.conversationkit.android.ConversationKitResult.Error
import zendesk.conversationkit.android.ConversationKitResult.Success
import zendesk.conversationkit.android.ConversationKitSettings
import zendesk.conversationkit.android.internal.ActionPayload
import zendesk.conversationkit.android.internal.ActionResult
import zendesk.conversationkit.android.internal.ClientDtoProvider
import zendesk.conversationkit.android.internal.ConversationKitStorage
import zendesk.conversationkit.android.internal.app.AppStorage
import zendesk.conversationkit.android.internal.faye.WebSocketFayeClient
import zendesk.conversationkit.android.internal.moshi
import zendesk.conversationkit.android.internal.rest.RestClientFiles
import zendesk.conversationkit.android.internal.rest.UserRestClient
import zendesk.conversationkit.android.internal.rest.user.model.LoginRequestBody
import zendesk.conversationkit.android.model.ActivityData.CONVERSATION_READ
import zendesk.conversationkit.android.model.ActivityData.TYPING_START
import zendesk.conversationkit.android.model.ActivityEvent
import zendesk.conversationkit.android.model.Author
import zendesk.conversationkit.android.model.AuthorRole.BUSINESS
import zendesk.conversationkit.android.model.AuthorRole.USER
import zendesk.conversationkit.android.model.ConversationKitConfig
import zendesk.conversationkit.android.model.Message
import zendesk.conversationkit.android.model.MessageContent
import zendesk.conversationkit.android.model.MessageStatus.FAILED
import zendesk.conversationkit.android.model.MessageStatus.PENDING
import zendesk.conversationkit.android.model.MessageStatus.SENT
import zendesk.conversationkit.android.model.Participant
import zendesk.conversationkit.android.model.User
import zendesk.conversationkit.android.stubs.StandInServer
import zendesk.conversationkit.android.unwrap

class UserActionProcessorTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val server = StandInServer("app")
    /**
     * An empty id with no token or JWT; tests use it for a processor that has no session yet.
     */
    private val anonymous = User("", "app", null, null, null, null, emptyList())
    /**
     * Lazy because TemporaryFolder.root throws until the rule has created the folder, which
     * happens only after construction.
     */
    private val kit by lazy { ConversationKitStorage(folder.root.resolve("kit")) }
    private val userStorage by lazy { UserStorage(folder.root.resolve("user"), moshi) }
    /**
     * The user file that AppStorage writes under the "app" folder given in processor; tests check
     * whether it exists to tell whether the user was stored or cleared.
     */
    private val userFile by lazy { folder.root.resolve("app/user.json") }

    @After
    fun stop() = server.server.shutdown()

    private fun processor(user: User, url: String = server.url) = UserActionProcessor(
        ConversationKitSettings("app"),
        ConversationKitConfig(ConversationKitConfig.App("app")),
        user,
        WebSocketFayeClient(url, user),
        UserRestClient("app", url),
        userStorage,
        AppStorage(folder.root.resolve("app"), moshi),
        kit,
        RestClientFiles(folder.root.resolve("files")),
        ClientDtoProvider()
    )

    /**
     * Builds an unsigned token from three base64url parts joined by dots: the header "{}", a
     * payload carrying external_id, and an empty signature that encodes to nothing, so the token
     * ends in a dot. It is deterministic, so jwt("ann") always gives the same string, which lets
     * tests compare it with a stored JWT.
     */
    private fun jwt(externalId: String) = listOf("{}", """{"external_id":"$externalId"}""", "")
        .joinToString(".") { Base64.getUrlEncoder().encodeToString(it.toByteArray()) }

    /**
     * runBlocking turns the suspending process into a plain call, so tests can read the
     * ActionResult directly.
     */
    private fun UserActionProcessor.run(action: ActionPayload) = runBlocking { process(action) }

    /**
     * Logs in as the example does, and builds the processor of the logged-in user.
     */
    private fun login(externalId: String = "ann"): UserActionProcessor {
        // The cast throws ClassCastException if login answers with anything but LoginDone. A new
        // processor is then built around the user returned in the result.
        val done = processor(anonymous).run(ActionPayload.LoginUserPayload(jwt(externalId))) as ActionResult.LoginDone
        return processor(unwrap(done.result))
    }

    /**
     * The cast fails on Noop, which the processor returns once the user already has a conversation
     * (see createConversationOnlyForAUserWithoutOne). Call this at most once per logged-in user.
     */
    private fun UserActionProcessor.newConversation(): String =
        unwrap((run(ActionPayload.CreateConversationPayload) as ActionResult.ConversationCreated).result).id

    /**
     * Returns the message as the processor prepared it. The cast fails when preparation gives
     * Noop, as it does for blank text or a form response that was already sent.
     */
    private fun UserActionProcessor.prepare(message: Message, conversationId: String): Message =
        (run(ActionPayload.PrepareMessagePayload(message, conversationId)) as ActionResult.MessagePrepared).message

    /**
     * The same random UUID serves as both id and localId. Received time is seconds as a Double: a
     * Date of 1500 ms gives 1.5. The author's userId defaults to empty, and prepare fills in the
     * current user.
     */
    private fun message(content: MessageContent = MessageContent.Text("hi"), userId: String = "", sourceId: String? = null) =
        UUID.randomUUID().toString().let {
            Message(it, Author(userId, ""), PENDING, Date().time / 1000.0, Date(), content, it, sourceId)
        }

    /**
     * The realtime client subscribes over a WebSocket on another thread, so the server's channels
     * change later. This checks up to 50 times, 100 ms apart (about five seconds), then asserts,
     * so a timeout reports the channel set actually seen.
     */
    private fun awaitChannels(expected: Set<String>) {
        repeat(50) { if (server.subscribedChannels != expected) Thread.sleep(100) }
        assertEquals(expected, server.subscribedChannels)
    }

    @Test
    fun connectionStatusAndEventsPassThrough() {
        val p = processor(anonymous)
        val event = ConversationKitEvent.ConnectionStatusChanged(CONNECTED)
        // Network and realtime status payloads come back as their Changed results with the same
        // status, and an event payload is wrapped unchanged.
        assertEquals(ActionResult.NetworkConnectionChanged(CONNECTED), p.run(ActionPayload.NetworkConnectionPayload(CONNECTED)))
        assertEquals(ActionResult.RealtimeConnectionChanged(DISCONNECTED), p.run(ActionPayload.RealtimeConnectionPayload(DISCONNECTED)))
        assertEquals(ActionResult.EventReceived(event), p.run(ActionPayload.EventPayload(event)))
    }

    @Test
    fun connectSubscribesToTheUsersChannelAndDisconnectLeavesIt() {
        val p = login()
        // Connect gives Noop at once; the subscription reaches the server only later, hence
        // awaitChannels.
        assertEquals(ActionResult.Noop, p.run(ActionPayload.ConnectPayload))
        awaitChannels(setOf("/sdk/apps/app/appusers/${p.currentUser.id}"))
        p.run(ActionPayload.DisconnectPayload)
        awaitChannels(emptySet())
    }

    @Test
    fun createUserFailsWithoutARequest() {
        // The result carries UserCreationFailed together with this device's id. A request count of
        // 0 shows that no HTTP call was made.
        val result = processor(anonymous).run(ActionPayload.CreateUserPayload) as ActionResult.UserCreated
        assertEquals(Error(ConversationKitError.UserCreationFailed), result.result)
        assertEquals(kit.getDeviceId(), result.deviceId)
        assertEquals(0, server.server.requestCount)
    }

    @Test
    fun refreshUserKeepsTheJwtAndStoresTheUser() {
        val p = login()
        // The file is deleted first, so the readText below proves the refresh wrote the user
        // again.
        userFile.delete()
        val user = unwrap((p.run(ActionPayload.RefreshUserPayload) as ActionResult.User).result)
        assertEquals(jwt("ann"), user.jwt)
        assertEquals(server.account(user.id)!!.token, user.token)
        assertTrue(userFile.readText().contains(user.id))
    }

    @Test
    fun loginFindsOrCreatesTheUserAndStoresIt() {
        val user = login("ann").currentUser
        assertEquals("ann", server.account(user.id)!!.externalId)
        assertTrue(userFile.readText().contains(user.id))
        assertEquals(user.id, login("ann").currentUser.id)
    }

    @Test
    fun loginWithTheCurrentJwtMakesNoRequestAndAMalformedOneFails() {
        val p = login()
        // The count is taken before the calls. The same JWT returns Login with the current user,
        // and a malformed one returns LoginDone with an Error; both leave the count unchanged, so
        // neither makes an HTTP call.
        val requests = server.server.requestCount
        assertEquals(ActionResult.Login(Success(p.currentUser)), p.run(ActionPayload.LoginUserPayload(jwt("ann"))))
        assertEquals(requests, server.server.requestCount)
        assertTrue((p.run(ActionPayload.LoginUserPayload("not-a-jwt")) as ActionResult.LoginDone).result is Error)
        assertEquals(requests, server.server.requestCount)
    }

    @Test
    fun loginAsAnotherUserMergesTheCurrentOneAndDropsItsRealtimeConnection() {
        val p = login("ann")
        val ann = p.currentUser
        p.run(ActionPayload.ConnectPayload)
        awaitChannels(setOf("/sdk/apps/app/appusers/${ann.id}"))
        assertTrue((p.run(ActionPayload.LoginUserPayload(jwt("bob"))) as ActionResult.LoginDone).result is Success)
        awaitChannels(emptySet())
        // requestCount counts requests already received, so taking that many never blocks. The
        // list keeps the order of arrival, so last picks the most recent login.
        val requests = List(server.server.requestCount) { server.server.takeRequest() }
        val body = moshi.adapter(LoginRequestBody::class.java).fromJson(requests.last { it.path!!.endsWith("/login") }.body)!!
        // The login as bob carries ann's id and session token, which is how the test sees the
        // merge of the previous user.
        assertEquals(ann.id to ann.token, body.appUserId to body.sessionToken)
        assertEquals("bob", server.account(p.currentUser.id)!!.externalId)
    }

    @Test
    fun logoutOfAJwtUserLogsOutOnTheServerThenRevokes() {
        val p = login()
        val id = p.newConversation()
        // A successful logout also removes this device from the account's clients on the server,
        // deletes the user file and drops the stored conversation.
        assertEquals(Success(Unit), (p.run(ActionPayload.LogoutUserPayload) as ActionResult.LogoutDone).result)
        assertFalse(kit.getDeviceId() in server.account(p.currentUser.id)!!.clients)
        assertFalse(userFile.exists())
        assertNull(userStorage.getConversation(id))
    }

    @Test
    fun logoutWithoutAJwtRevokesLocallyWithoutARequest() {
        // A user with an id and token but no JWT; logout succeeds and makes no request at all.
        val p = processor(anonymous.copy(id = "u", token = "t"))
        assertEquals(Success(Unit), (p.run(ActionPayload.LogoutUserPayload) as ActionResult.LogoutDone).result)
        assertEquals(0, server.server.requestCount)
    }

    @Test
    fun localeIsSentToTheServerForAUserWithoutAJwt() {
        val p = processor(login().currentUser.copy(jwt = null))
        assertEquals(ActionResult.Noop, p.run(ActionPayload.LocalePayload("fr")))
        assertEquals("fr", server.account(p.currentUser.id)!!.locale)
    }

    @Test
    fun createConversationOnlyForAUserWithoutOne() {
        val p = login()
        val created = unwrap((p.run(ActionPayload.CreateConversationPayload) as ActionResult.ConversationCreated).result)
        assertEquals(p.currentUser.id, created.myself!!.id)
        assertEquals(created, userStorage.getConversation(created.id))
        assertNotNull(server.conversation(created.id))
        // The conversation created just before makes a second create a Noop.
        assertEquals(ActionResult.Noop, p.run(ActionPayload.CreateConversationPayload))
    }

    @Test
    fun getConversationServesTheLocalCopyElseTheServers() {
        val p = login()
        val id = p.newConversation()
        // The first read comes from storage. After storage.clear, a new processor fetches the
        // conversation from the server and reports isFromStorage false.
        assertEquals(true, (p.run(ActionPayload.GetConversationPayload(id)) as ActionResult.Conversation).isFromStorage)
        userStorage.clear()
        val result = processor(p.currentUser).run(ActionPayload.GetConversationPayload(id)) as ActionResult.Conversation
        assertEquals(false to id, result.isFromStorage to unwrap(result.result).id)
    }

    @Test
    fun sendPostsATextFromThisDeviceAndStoresTheSentCopy() {
        val p = login()
        val id = p.newConversation()
        val sent = unwrap((p.run(ActionPayload.SendMessagePayload(p.prepare(message(), id), id)) as ActionResult.MessageSent).result)
        val onServer = server.conversation(id)!!.messages.single()
        assertEquals(listOf(onServer.id, onServer.text, onServer.sourceId), listOf(sent.id, "hi", kit.getDeviceId()))
        // Storage holds just the sent copy, under the server's id and with status SENT.
        assertEquals(listOf(sent.id to SENT), userStorage.getConversation(id)!!.messages.map { it.id to it.status })
    }

    @Test
    fun refreshKeepsUnsentMessagesAndTheLocalUriOfAnUploadedImage() {
        val p = login()
        val id = p.newConversation()
        val file = folder.newFile("a.png").apply { writeBytes(ByteArray(3)) }
        val upload = MessageContent.FileUpload(file.toURI().toString(), "a.png", 3, "image/png")
        p.run(ActionPayload.SendMessagePayload(p.prepare(message(upload), id), id))
        // Prepared but never sent, so the server doesn't have it; the refresh must still keep it.
        val pending = p.prepare(message(), id)
        val result = p.run(ActionPayload.RefreshConversationPayload(id)) as ActionResult.ConversationRefreshed
        val messages = unwrap(result.result).messages
        // The refreshed image message keeps the file's local URI and the size of 3 reported by the
        // server.
        assertEquals(listOf(file.toURI().toString(), 3L), messages.firstNotNullOf { it.content as? MessageContent.Image }
            .let { listOf(it.localUri, it.mediaSize) })
        assertTrue(pending in messages)
    }

    @Test
    fun aFailedSendMarksTheMessageFailedInMemoryWhileStorageKeepsOnlySentOnes() {
        val p = login()
        val id = p.newConversation()
        p.run(ActionPayload.SendMessagePayload(p.prepare(message(), id), id))
        // No file exists at file:/missing, so sending this upload fails.
        val missing = p.prepare(message(MessageContent.FileUpload("file:/missing", "x", 1, "text/plain")), id)
        val result = p.run(ActionPayload.SendMessagePayload(missing, id)) as ActionResult.MessageSent
        assertTrue(result.result is Error)
        // Both the returned message and the last message of the returned conversation are FAILED.
        // Storage below still holds only the earlier SENT message.
        assertEquals(FAILED to FAILED, result.message!!.status to result.conversation!!.messages.last().status)
        assertEquals(listOf(SENT), userStorage.getConversation(id)!!.messages.map { it.status })
    }

    @Test
    fun aReceivedMessageIsAppendedAndDroppedWhenKnownByIdOrByThisDevice() {
        val p = login()
        val id = p.newConversation()
        // An incoming message from another author with no sourceId; the first time it arrives it
        // is appended.
        val incoming = message(userId = "business")
        val received = p.run(ActionPayload.MessageReceivedPayload(incoming, id)) as ActionResult.MessageReceived
        assertEquals(listOf(incoming.id), received.conversation!!.messages.map { it.id })
        // The same id arriving again gives Noop.
        assertEquals(ActionResult.Noop, p.run(ActionPayload.MessageReceivedPayload(incoming, id)))
        // A new id but with this device as sourceId is also dropped as already known.
        val echo = message(userId = "business", sourceId = kit.getDeviceId())
        assertEquals(ActionResult.Noop, p.run(ActionPayload.MessageReceivedPayload(echo, id)))
        // Neither the repeat nor the echo reached storage.
        assertEquals(listOf(incoming.id), userStorage.getConversation(id)!!.messages.map { it.id })
    }

    @Test
    fun prepareSetsTheAuthorAndDropsBlankTextAndAFormResponseAlreadySent() {
        val p = login()
        val id = p.newConversation()
        // Text made only of whitespace is not prepared.
        assertEquals(ActionResult.Noop, p.run(ActionPayload.PrepareMessagePayload(message(MessageContent.Text(" ")), id)))
        val form = MessageContent.FormResponse("question", mapOf("name" to "Ann"))
        val prepared = p.prepare(message(form), id)
        // Preparation sets the author to the current user and keeps the message PENDING.
        assertEquals(p.currentUser.id to PENDING, prepared.author.userId to prepared.status)
        p.run(ActionPayload.SendMessagePayload(prepared, id))
        // The same form response, quoting the same message, gives Noop once it has been sent.
        assertEquals(ActionResult.Noop, p.run(ActionPayload.PrepareMessagePayload(message(form), id)))
    }

    @Test
    fun aPushTokenIsKeptLocallyThenSentForThisDevice() {
        val p = login()
        assertEquals(ActionResult.PushTokenPrepared("t1"), p.run(ActionPayload.PushTokenPayload("t1")))
        assertEquals("t1", kit.getPushToken())
        assertEquals(ActionResult.PushTokenUpdated(Success(Unit), "t2"), p.run(ActionPayload.UpdatePushPayload("t2")))
        assertEquals("t2", server.account(p.currentUser.id)!!.clients[kit.getDeviceId()])
    }

    @Test
    fun sendActivityMarksTheConversationReadOnTheServer() {
        val p = login()
        val id = p.newConversation()
        assertEquals(ActionResult.Noop, p.run(ActionPayload.SendActivityPayload(CONVERSATION_READ, id)))
        assertNotNull(server.conversation(id)!!.conversation.participants.single().lastRead)
    }

    @Test
    fun readActivityUpdatesTheReaderOrTheBusinessAndTypingPassesThrough() {
        val p = login()
        val id = p.newConversation()
        val me = p.currentUser.id
        // One second after the epoch; a fixed Date lets the participants compare exactly.
        val read = Date(1000)
        val byUser = p.run(ActionPayload.ActivityPayload(ActivityEvent(id, CONVERSATION_READ, USER, me, read)))
        // A read by the user sets myself to an unread count of 0 and lastRead of the event's date.
        assertEquals(Participant(me, 0, read), (byUser as ActionResult.ActivityEventReceived).conversation!!.myself)
        // A read by the business, with no user id, sets businessLastRead and leaves myself as it
        // was.
        p.run(ActionPayload.ActivityPayload(ActivityEvent(id, CONVERSATION_READ, BUSINESS, null, read)))
        val stored = userStorage.getConversation(id)!!
        assertEquals(read to Participant(me, 0, read), stored.businessLastRead to stored.myself)
        val typing = ActivityEvent(id, TYPING_START, BUSINESS, null, null)
        // Typing changes nothing, so the conversation returned equals the stored one.
        assertEquals(stored, (p.run(ActionPayload.ActivityPayload(typing)) as ActionResult.ActivityEventReceived).conversation)
    }

    @Test
    fun a401RevokesTheUserAndClearsItsData() {
        val p = login()
        val id = p.newConversation()
        // A cached file, so the test can check that a revoke empties the files folder.
        val files = folder.root.resolve("files").apply { mkdirs() }
        files.resolve("cached").writeText("x")
        val stranger = processor(p.currentUser.copy(jwt = jwt("nobody")))
        assertTrue((stranger.run(ActionPayload.RefreshConversationPayload(id)) as ActionResult.UserRevoked).result is Error)
        // After the revoke there is no user file, no stored conversation and no cached file.
        assertEquals(listOf(false, null, 0), listOf(userFile.exists(), userStorage.getConversation(id), files.list()!!.size))
    }

    @Test
    fun aMalformedReplyOrAnUnreachableServerGivesAnErrorAndKeepsTheUser() {
        val p = login()
        val id = p.newConversation()
        // A one-off server with a reply that lacks required user fields, so parsing fails and the
        // Error carries the JsonDataException. use shuts this server down afterwards.
        MockWebServer().use { malformed ->
            malformed.enqueue(MockResponse().setBody("""{"appUser":{"id":"x"}}"""))
            val result = processor(p.currentUser, malformed.url("/").toString()).run(ActionPayload.RefreshUserPayload)
            assertTrue(((result as ActionResult.User).result as Error).cause is JsonDataException)
        }
        // Nothing is expected to listen on this port, so the request fails. Unlike a 401, the
        // failure leaves the user file and the stored conversation in place.
        val unreachable = processor(p.currentUser, "http://localhost:1/").run(ActionPayload.RefreshConversationPayload(id))
        assertTrue((unreachable as ActionResult.ConversationRefreshed).result is Error)
        assertTrue(userFile.exists())
        assertNotNull(userStorage.getConversation(id))
    }
}
