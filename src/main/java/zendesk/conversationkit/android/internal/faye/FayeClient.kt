package zendesk.conversationkit.android.internal.faye

/**
 * The realtime connection of one user.
 */
internal interface FayeClient {
    fun connect()

    fun disconnect()
}
