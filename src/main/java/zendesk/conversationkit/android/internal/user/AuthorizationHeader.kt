package zendesk.conversationkit.android.internal.user

import java.util.Base64
import zendesk.conversationkit.android.model.AuthenticationType
import zendesk.conversationkit.android.model.User

/**
 * Bearer with the JWT for a JWT user, else Basic with the user's id and token.
 */
internal fun User.authorizationHeader(): String = when (val author = author) {
    is AuthenticationType.Jwt -> "Bearer ${author.jwt}"
    else -> "Basic " + Base64.getEncoder().encodeToString("$id:$token".toByteArray())
}
