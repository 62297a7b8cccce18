package app.zendanix.commercial

import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The signed-in account as shown in the app (not a credential). */
@Serializable
data class AccountProfile(
    val email: String? = null,
    val name: String? = null,
) {
    companion object {
        /**
         * Reads `email` and `name` from the claims of a Google ID token, for display only; the
         * backend validates the token. Null when the token does not decode.
         */
        fun fromIdToken(idToken: String): AccountProfile? = runCatching {
            val claims = Json.parseToJsonElement(
                String(Base64.getUrlDecoder().decode(idToken.split('.')[1]), Charsets.UTF_8),
            ) as JsonObject
            fun text(key: String) = (claims[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
            AccountProfile(email = text("email"), name = text("name"))
        }.getOrNull()
    }
}
