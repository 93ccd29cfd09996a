package zendesk.conversationkit.android.internal

import retrofit2.HttpException

/**
 * True only for an HTTP 401: the server no longer accepts this user.
 */
internal fun isRecoverable(e: Throwable): Boolean = e is HttpException && e.code() == 401
