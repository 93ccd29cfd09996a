/*
 * Runs one user's realtime link over a single OkHttp WebSocket. connect opens the socket, and the
 * listener then drives the rest: it handshakes on open and subscribes once a successful handshake
 * reply gives a clientId. webSocket and clientId are shared between the caller's thread and
 * OkHttp's listener thread. disconnect sends a Bayeux disconnect only if a clientId exists, then
 * closes the socket and resets both fields.
 */
package zendesk.conversationkit.android.internal.faye

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import zendesk.conversationkit.android.internal.moshi
import zendesk.conversationkit.android.internal.user.authorizationHeader
import zendesk.conversationkit.android.model.User
import zendesk.logger.Logger

/**
 * Bayeux over one WebSocket at baseUrl/faye, for one user: connect opens the socket and
 * handshakes, and the reply's clientId subscribes to the user's channel with the user's
 * Authorization header; disconnect says so to the server and closes the socket.
 */
internal class WebSocketFayeClient(
    private val baseUrl: String,
    private val user: User,
    private val okHttpClient: OkHttpClient = OkHttpClient()
) : FayeClient {
    /**
     * Bayeux messages travel as JSON arrays of objects, so one list-of-maps adapter both parses
     * incoming frames and writes outgoing ones.
     */
    private val adapter = moshi.adapter<List<Map<String, Any?>>>(List::class.java)

    /**
     * Written by callers and by OkHttp callbacks on other threads, hence volatile.
     */
    @Volatile
    private var webSocket: WebSocket? = null

    @Volatile
    private var clientId: String? = null

    override fun connect() {
        // A second connect while a socket exists does nothing; onFailure clears the field so that
        // a later connect can open a new socket.
        if (webSocket != null) return
        val request = Request.Builder().url("${baseUrl.trimEnd('/')}/faye").build()
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The handshake goes out as soon as the socket opens; nothing else is sent before
                // its reply.
                send(webSocket, mapOf("channel" to "/meta/handshake", "version" to "1.0", "supportedConnectionTypes" to listOf("websocket")))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // One frame can hold several replies, and each is handled in turn; a null parse
                // becomes an empty list.
                adapter.fromJson(text).orEmpty().forEach { reply ->
                    when (reply["channel"]) {
                        "/meta/handshake" -> if (reply["successful"] == true) {
                            // Subscribe and disconnect both need this id, so it must be stored
                            // before the subscribe message is built.
                            clientId = reply["clientId"] as String
                            // The channel is built from the user's appId and id, for example appId
                            // "a" and id "u" give /sdk/apps/a/appusers/u; the Authorization header
                            // goes in ext.
                            send(
                                webSocket,
                                mapOf(
                                    "channel" to "/meta/subscribe",
                                    "clientId" to clientId,
                                    "subscription" to "/sdk/apps/${user.appId}/appusers/${user.id}",
                                    "ext" to mapOf("authorization" to user.authorizationHeader())
                                )
                            )
                        }
                        "/meta/subscribe" -> if (reply["successful"] != true) {
                            // A refused subscription is only logged; the socket stays open.
                            Logger.w("WebSocketFayeClient", "Subscription refused: ${reply["error"]}")
                        }
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Logger.e("WebSocketFayeClient", "Realtime connection failed", t)
                // Clears the reference so that connect can start over.
                this@WebSocketFayeClient.webSocket = null
            }
        })
    }

    override fun disconnect() {
        val socket = webSocket ?: return
        // The server learns of the disconnect only if the handshake completed and gave a clientId.
        clientId?.let { send(socket, mapOf("channel" to "/meta/disconnect", "clientId" to it)) }
        // Code 1000 is the WebSocket normal-closure code.
        socket.close(1000, null)
        webSocket = null
        clientId = null
    }

    private fun send(webSocket: WebSocket, message: Map<String, Any?>) {
        // A single message is wrapped in a list because Bayeux messages are arrays.
        webSocket.send(adapter.toJson(listOf(message)))
    }
}
