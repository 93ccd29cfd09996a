package zendesk.conversationkit.android.internal.user

import java.util.Base64
import zendesk.conversationkit.android.ConversationKitResult
import zendesk.conversationkit.android.internal.moshi

/**
 * The claims of a JWT that the client reads: id is the external_id claim.
 */
internal data class Jwt(val id: String) {

    /**
     * Reads the payload of a JWT without checking its signature, which the client has no key
     * for. Anything malformed gives an Error.
     */
    class JwtDecoder {
        fun decode(jwt: String): ConversationKitResult<Jwt> = try {
            val parts = jwt.split(".")
            require(parts.size == 3) { "A JWT has three parts" }
            val payload = String(Base64.getUrlDecoder().decode(parts[1]))
            val claims = requireNotNull(moshi.adapter(Map::class.java).fromJson(payload))
            val externalId = requireNotNull(claims["external_id"] as? String) { "The JWT has no external_id" }
            ConversationKitResult.Success(Jwt(externalId))
        } catch (e: Exception) {
            ConversationKitResult.Error(e)
        }
    }
}
