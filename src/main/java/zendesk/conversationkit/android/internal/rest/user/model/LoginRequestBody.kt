package zendesk.conversationkit.android.internal.rest.user.model

import zendesk.conversationkit.android.internal.rest.model.ClientDto

/**
 * appUserId and sessionToken name the current user when its data is to be merged into the one
 * that logs in.
 */
internal data class LoginRequestBody(
    val userId: String,
    val client: ClientDto,
    val appUserId: String? = null,
    val sessionToken: String? = null
)

internal data class LogoutRequestBody(val client: ClientDto)
