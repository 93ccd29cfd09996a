package zendesk.conversationkit.android.internal.user

import com.squareup.moshi.Moshi
import java.io.File
import zendesk.conversationkit.android.model.Conversation

/**
 * Keeps each conversation of the user as a JSON file named by its id in directory.
 */
internal class UserStorage(private val directory: File, moshi: Moshi) {
    private val adapter = moshi.adapter(Conversation::class.java)

    fun store(conversation: Conversation) {
        directory.mkdirs()
        File(directory, "${conversation.id}.json").writeText(adapter.toJson(conversation))
    }

    fun getConversation(id: String): Conversation? =
        File(directory, "$id.json").takeIf { it.exists() }?.let { adapter.fromJson(it.readText()) }

    fun clear() {
        directory.listFiles()?.forEach { it.deleteRecursively() }
    }
}
