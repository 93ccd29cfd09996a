/*
 * Writes the current user through a Moshi User adapter to user.json, replacing any earlier copy;
 * clear empties the directory.
 */
package zendesk.conversationkit.android.internal.app

import com.squareup.moshi.Moshi
import java.io.File
import zendesk.conversationkit.android.model.User

/**
 * Keeps the current user as JSON in directory.
 */
internal class AppStorage(private val directory: File, moshi: Moshi) {
    private val adapter = moshi.adapter(User::class.java)

    fun store(user: User) {
        directory.mkdirs()
        File(directory, "user.json").writeText(adapter.toJson(user))
    }

    fun clear() {
        // listFiles gives null when the directory does not exist, so clearing an unused storage
        // does nothing.
        directory.listFiles()?.forEach { it.deleteRecursively() }
    }
}
