/*
 * Models an error response nested under an "error" key, with absent body fields defaulting to
 * empty strings.
 */
package app.zendanix.commercial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ErrorEnvelope(val error: ErrorBody) {
    @Serializable
    data class ErrorBody(
        val code: String = "",
        val message: String = "",
        @SerialName("request_id") val requestId: String = "",
    )
}
