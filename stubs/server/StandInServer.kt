/*
 * Stands in for the messaging server, which can't be had here: a small working replacement on
 * OkHttp's MockWebServer that holds users, their clients, push tokens and locales, conversations
 * with participants and messages, and a realtime endpoint, and computes every answer from the
 * request and what it holds. JWT signatures are not checked: it stands in for a sign-in service.
 */
package zendesk.conversationkit.android.stubs

import java.util.Base64
import java.util.Date
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import zendesk.conversationkit.android.ConversationKitResult
import zendesk.conversationkit.android.internal.moshi
import zendesk.conversationkit.android.internal.rest.model.ActivityDataRequestDto
import zendesk.conversationkit.android.internal.rest.model.AppUserDto
import zendesk.conversationkit.android.internal.rest.model.AppUserResponseDto
import zendesk.conversationkit.android.internal.rest.model.AuthorDto
import zendesk.conversationkit.android.internal.rest.model.ConversationDto
import zendesk.conversationkit.android.internal.rest.model.ConversationResponseDto
import zendesk.conversationkit.android.internal.rest.model.CreateConversationRequestDto
import zendesk.conversationkit.android.internal.rest.model.MessageDto
import zendesk.conversationkit.android.internal.rest.model.ParticipantDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageRequestDto
import zendesk.conversationkit.android.internal.rest.model.SendMessageResponseDto
import zendesk.conversationkit.android.internal.rest.model.UpdateAppUserLocaleDto
import zendesk.conversationkit.android.internal.rest.model.UpdatePushTokenDto
import zendesk.conversationkit.android.internal.rest.model.UploadFileResponseDto
import zendesk.conversationkit.android.internal.rest.user.model.LoginRequestBody
import zendesk.conversationkit.android.internal.rest.user.model.LogoutRequestBody
import zendesk.conversationkit.android.internal.user.Jwt

internal class StandInServer(private val appId: String) : Dispatcher() {

    /**
     * A user of the app; clients maps each client id to its push token.
     */
    class Account(val appUser: AppUserDto, val externalId: String, val token: String) {
        var locale: String? = null
        val clients = mutableMapOf<String, String?>()
    }

    private val accounts = mutableListOf<Account>()
    private val conversations = mutableMapOf<String, ConversationResponseDto>()
    private val subscriptions = mutableMapOf<String, MutableSet<String>>()
    private val fayeAdapter = moshi.adapter<List<Map<String, Any?>>>(List::class.java)

    val server = MockWebServer().also { it.dispatcher = this }

    val url: String get() = server.url("/").toString()

    /**
     * The realtime channels that connected clients are subscribed to now.
     */
    val subscribedChannels: Set<String> @Synchronized get() = subscriptions.values.flatten().toSet()

    @Synchronized
    fun account(userId: String): Account? = accounts.find { it.appUser.id == userId }

    @Synchronized
    fun conversation(id: String): ConversationResponseDto? = conversations[id]

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl!!.pathSegments
        if (segments == listOf("faye")) return MockResponse().withWebSocketUpgrade(FayeEndpoint())
        if (segments.take(3) != listOf("v2", "apps", appId)) return MockResponse().setResponseCode(404)
        val route = "${request.method} ${segments.drop(3).joinToString("/")}"
        if (route == "POST login") return login(request)
        val account = authenticate(request.getHeader("Authorization")) ?: return MockResponse().setResponseCode(401)
        val conversationRoute = Regex("(GET|POST) conversations/([^/]+)/?(messages|files|activity)?").matchEntire(route)
        return when {
            route == "POST appusers/${account.appUser.id}/logout" -> {
                account.clients.remove(read<LogoutRequestBody>(request).client.id)
                MockResponse()
            }
            route == "GET appusers/me" -> reply(userResponse(account))
            route == "PUT appusers/me" -> {
                account.locale = read<UpdateAppUserLocaleDto>(request).locale
                MockResponse()
            }
            route.startsWith("PUT appusers/me/clients/") -> {
                account.clients[segments.last()] = read<UpdatePushTokenDto>(request).pushNotificationToken
                MockResponse()
            }
            route == "POST conversations" -> {
                val client = read<CreateConversationRequestDto>(request).client
                account.clients.putIfAbsent(client.id, client.pushNotificationToken)
                val id = UUID.randomUUID().toString()
                val conversation = ConversationDto(id, listOf(ParticipantDto(account.appUser.id, 0, null)), null)
                reply(ConversationResponseDto(conversation, emptyList()).also { conversations[id] = it })
            }
            conversationRoute != null -> {
                val (method, id, action) = conversationRoute.destructured
                val conversation = conversations[id]
                    ?.takeIf { account.takesPart(it) }
                    ?: return MockResponse().setResponseCode(404)
                when ("$method $action") {
                    "GET " -> reply(conversation)
                    "POST messages" -> {
                        val body = read<SendMessageRequestDto>(request)
                        val message = newMessage(account, body.author, body.message.type).copy(
                            text = body.message.text,
                            quotedMessageId = body.message.quotedMessageId,
                            fields = body.message.fields
                        )
                        reply(SendMessageResponseDto(listOf(add(id, message))))
                    }
                    "POST files" -> reply(UploadFileResponseDto(add(id, upload(account, request)).id))
                    "POST activity" -> {
                        if (read<ActivityDataRequestDto>(request).activity.type == "conversation:read") {
                            val participants = conversation.conversation.participants.map {
                                if (it.appUserId == account.appUser.id) it.copy(unreadCount = 0, lastRead = Date()) else it
                            }
                            conversations[id] = conversation.copy(conversation = conversation.conversation.copy(participants = participants))
                        }
                        MockResponse()
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /**
     * Finds or creates the user named by the JWT's external_id, and registers the client.
     */
    private fun login(request: RecordedRequest): MockResponse {
        val externalId = externalId(request.getHeader("Authorization")) ?: return MockResponse().setResponseCode(401)
        val account = accounts.find { it.externalId == externalId } ?: Account(
            AppUserDto(UUID.randomUUID().toString(), null, null),
            externalId,
            UUID.randomUUID().toString()
        ).also { accounts += it }
        val client = read<LoginRequestBody>(request).client
        account.clients[client.id] = client.pushNotificationToken
        return reply(userResponse(account))
    }

    private fun authenticate(header: String?): Account? = when {
        header == null -> null
        header.startsWith("Bearer ") -> externalId(header)?.let { id -> accounts.find { it.externalId == id } }
        header.startsWith("Basic ") -> runCatching { String(Base64.getDecoder().decode(header.removePrefix("Basic "))) }
            .getOrNull()?.let { pair -> accounts.find { "${it.appUser.id}:${it.token}" == pair } }
        else -> null
    }

    /**
     * The external_id of a Bearer header's JWT, or null when the header carries none.
     */
    private fun externalId(header: String?): String? = header?.takeIf { it.startsWith("Bearer ") }
        ?.let { (Jwt.JwtDecoder().decode(it.removePrefix("Bearer ")) as? ConversationKitResult.Success)?.value?.id }

    private fun userResponse(account: Account) = AppUserResponseDto(
        account.appUser,
        conversations.values.filter { account.takesPart(it) },
        account.token
    )

    private fun Account.takesPart(conversation: ConversationResponseDto) =
        conversation.conversation.participants.any { it.appUserId == appUser.id }

    private fun newMessage(account: Account, author: AuthorDto, type: String) = MessageDto(
        id = UUID.randomUUID().toString(),
        authorId = account.appUser.id,
        name = listOfNotNull(account.appUser.givenName, account.appUser.surname).joinToString(" "),
        type = type,
        received = System.currentTimeMillis() / 1000.0,
        sourceId = author.client.id
    )

    private fun add(conversationId: String, message: MessageDto): MessageDto {
        val conversation = conversations.getValue(conversationId)
        conversations[conversationId] = conversation.copy(messages = conversation.messages + message)
        return message
    }

    /**
     * Reads the multipart upload: the author part, and the file part whose type makes it an
     * image or a file message sized by its bytes.
     */
    private fun upload(account: Account, request: RecordedRequest): MessageDto {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        var author: AuthorDto? = null
        var mediaType = ""
        var size = -1L
        var name = ""
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                when (Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)) {
                    "author" -> author = moshi.adapter(AuthorDto::class.java).fromJson(part.body)
                    "source" -> {
                        mediaType = part.headers["Content-Type"] ?: "application/octet-stream"
                        size = part.body.readByteArray().size.toLong()
                        name = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                    }
                }
            }
        }
        require(size >= 0) { "The upload holds no file" }
        return newMessage(account, requireNotNull(author), if (mediaType.startsWith("image/")) "image" else "file").copy(
            mediaUrl = server.url("/media/${UUID.randomUUID()}/$name").toString(),
            mediaType = mediaType,
            mediaSize = size
        )
    }

    private inline fun <reified T> read(request: RecordedRequest): T =
        moshi.adapter(T::class.java).fromJson(request.body.clone())!!

    private fun reply(body: Any): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(moshi.adapter(body.javaClass).toJson(body))

    /**
     * Bayeux over the WebSocket: handshake, subscribe (only to the channel of the user that
     * ext.authorization names) and disconnect.
     */
    private inner class FayeEndpoint : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val replies = synchronized(this@StandInServer) { fayeAdapter.fromJson(text).orEmpty().map(::answer) }
            webSocket.send(fayeAdapter.toJson(replies))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        // Only handshake, subscribe and disconnect get an answer here. /meta/connect, which a
        // Bayeux client sends after the handshake, and /meta/unsubscribe both fall to the last
        // branch and are answered unsuccessful, whereas a Bayeux server serves both.
        private fun answer(message: Map<String, Any?>): Map<String, Any?> {
            val channel = message["channel"]
            val clientId = message["clientId"] as? String
            return when (channel) {
                "/meta/handshake" -> {
                    val id = UUID.randomUUID().toString()
                    subscriptions[id] = mutableSetOf()
                    mapOf("channel" to channel, "successful" to true, "clientId" to id, "version" to "1.0")
                }
                "/meta/subscribe" -> {
                    val subscription = message["subscription"] as? String
                    val account = authenticate((message["ext"] as? Map<*, *>)?.get("authorization") as? String)
                    val channels = subscriptions[clientId]
                    val allowed = channels != null && account != null &&
                        subscription == "/sdk/apps/$appId/appusers/${account.appUser.id}"
                    if (allowed) channels!!.add(subscription!!)
                    mapOf("channel" to channel, "clientId" to clientId, "subscription" to subscription, "successful" to allowed)
                }
                "/meta/disconnect" ->
                    mapOf("channel" to channel, "clientId" to clientId, "successful" to (subscriptions.remove(clientId) != null))
                else -> mapOf("channel" to channel, "successful" to false, "error" to "400::Unknown channel")
            }
        }
    }
}
