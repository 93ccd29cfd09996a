package zendesk.conversationkit.android.model

internal data class User(
    val id: String,
    val appId: String,
    val givenName: String?,
    val surname: String?,
    val token: String?,
    val jwt: String?,
    val conversations: List<Conversation>
) {
    /**
     * Derived from jwt: a user with a JWT is authenticated by it, any other by its id and token.
     */
    val author: AuthenticationType
        get() = jwt?.let { AuthenticationType.Jwt(it) } ?: AuthenticationType.SessionToken
}

internal sealed class AuthenticationType {
    data class Jwt(val jwt: String) : AuthenticationType()
    object SessionToken : AuthenticationType()
}
