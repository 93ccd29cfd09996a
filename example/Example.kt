/*
 * Runs one user's whole session against a local server and prints every ActionResult. Each user
 * gets its own UserActionProcessor, and all processors share one temp folder and one OkHttpClient.
 * A first processor for an empty user logs in with a JWT. The logged-in user from LoginDone then
 * gets a second processor, which connects, creates a conversation, prepares and sends a text
 * message and a file message, refreshes, marks the conversation read, updates the push token,
 * disconnects and logs out. Login has to come first because the second processor is built from its
 * result.
 */
package zendesk.conversationkit.android.example

import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import zendesk.conversationkit.android.ConversationKitResult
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
import zendesk.conversationkit.android.internal.user.UserActionProcessor
import zendesk.conversationkit.android.internal.user.UserStorage
import zendesk.conversationkit.android.model.ActivityData
import zendesk.conversationkit.android.model.Author
import zendesk.conversationkit.android.model.ConversationKitConfig
import zendesk.conversationkit.android.model.Message
import zendesk.conversationkit.android.model.MessageContent
import zendesk.conversationkit.android.model.MessageStatus
import zendesk.conversationkit.android.model.User
import zendesk.conversationkit.android.stubs.StandInServer

/**
 * Starts the stand-in server and runs one user's session through UserActionProcessor, printing
 * each result.
 */
fun main() = runBlocking {
    val appId = "example-app"
    val server = StandInServer(appId)
    // Every storage of both processors lives under this one folder, so whatever
    // ConversationKitStorage keeps in "kit" (such as the device id) is shared by the anonymous
    // processor and the logged-in one.
    val folder = Files.createTempDirectory("conversationkit").toFile()
    // One client serves the Faye and REST clients of every processor; its dispatcher is shut down
    // only at the very end.
    val okHttpClient = OkHttpClient()
    val settings = ConversationKitSettings(appId)
    val config = ConversationKitConfig(ConversationKitConfig.App(appId))
    // A processor is bound to one User, so changing the user means building a new processor with
    // this function.
    fun processorFor(user: User) = UserActionProcessor(
        settings,
        config,
        user,
        WebSocketFayeClient(server.url, user, okHttpClient),
        UserRestClient(appId, server.url, okHttpClient),
        UserStorage(File(folder, "user"), moshi),
        AppStorage(File(folder, "app"), moshi),
        ConversationKitStorage(File(folder, "kit")),
        RestClientFiles(File(folder, "files")),
        ClientDtoProvider()
    )
    // Prints the result and returns it unchanged, so callers can cast it to the subclass they
    // expect.
    suspend fun UserActionProcessor.run(action: ActionPayload): ActionResult = process(action).also { println(it) }
    // The same random UUID serves as both id and localId of the new message.
    fun message(content: MessageContent) = UUID.randomUUID().toString().let {
        // received is in seconds with a fraction, for example 12_345 ms / 1000.0 gives 12.345; the
        // author is left empty and the status starts as PENDING.
        Message(it, Author("", ""), MessageStatus.PENDING, Date().time / 1000.0, Date(), content, it)
    }

    // Uses the URL-safe alphabet with no '=' padding, which is the form JWT segments take.
    val encoder = Base64.getUrlEncoder().withoutPadding()
    // Header, payload with an external_id claim, and a third segment are each encoded and joined
    // by dots, giving the three-part form that Jwt.JwtDecoder requires.
    val jwt = listOf("""{"alg":"HS256","typ":"JWT"}""", """{"external_id":"example-user"}""", "signature")
        .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
    // Starts from a user with an empty id and no conversations; the cast throws ClassCastException
    // if any other result comes back.
    val login = processorFor(User("", appId, null, null, null, null, emptyList()))
        .run(ActionPayload.LoginUserPayload(jwt)) as ActionResult.LoginDone
    // The cast to Success throws if login failed; otherwise the user from the reply gets its own
    // processor.
    val processor = processorFor((login.result as ConversationKitResult.Success).value)
    processor.run(ActionPayload.ConnectPayload)
    val created = processor.run(ActionPayload.CreateConversationPayload) as ActionResult.ConversationCreated
    // This id is passed to every later conversation action.
    val conversationId = (created.result as ConversationKitResult.Success).value.id
    // Writes a real file so the FileUpload has bytes and a length; toURI gives the file: URI that
    // UserRestClient.uploadFile opens with File(URI(...)).
    val file = File(folder, "hello.txt").apply { writeText("Hello from a file") }
    // Both a text and a file upload go through the same prepare-then-send path.
    for (content in listOf(MessageContent.Text("Hello"), MessageContent.FileUpload(file.toURI().toString(), file.name, file.length(), "text/plain"))) {
        val prepared = processor.run(ActionPayload.PrepareMessagePayload(message(content), conversationId)) as ActionResult.MessagePrepared
        // Sends the message returned by the prepare step, not the one built by message().
        processor.run(ActionPayload.SendMessagePayload(prepared.message, conversationId))
    }
    processor.run(ActionPayload.RefreshConversationPayload(conversationId))
    processor.run(ActionPayload.SendActivityPayload(ActivityData.CONVERSATION_READ, conversationId))
    processor.run(ActionPayload.UpdatePushPayload("example-push-token"))
    processor.run(ActionPayload.DisconnectPayload)
    processor.run(ActionPayload.LogoutUserPayload)
    server.server.shutdown()
    // Stops the dispatcher's thread pool, which OkHttp keeps alive after the calls finish.
    okHttpClient.dispatcher.executorService.shutdown()
}
