package app.zendanix.commercial

import kotlinx.serialization.json.Json

/** Maps a non-2xx backend response (status + `{"error":{code,message,request_id}}`) to an [ApiError]. */
object ApiErrors {
    private val json = Json { ignoreUnknownKeys = true }

    private val LOCKED_CODES = setOf("DEVICE_LIMIT", "SUSPENDED", "TRIAL_ALREADY_USED")

    fun forStatus(status: Int, body: String): ApiError {
        val envelope = parseErrorEnvelope(body)
        val code = envelope?.code?.ifBlank { null } ?: "HTTP_$status"
        val message = envelope?.message?.ifBlank { null }
        return when {
            status == 429 -> ApiError.RateLimited()
            status >= 500 -> ApiError.Server(code, message ?: "HTTP $status", envelope?.requestId?.ifBlank { null })
            code in LOCKED_CODES || status == 403 -> ApiError.Locked(code, message)
            else -> ApiError.Invalid(code, message, status)
        }
    }

    /** The error body of [body], or null when it is not an error envelope. */
    fun parseErrorEnvelope(body: String): ErrorEnvelope.ErrorBody? =
        runCatching { json.decodeFromString(ErrorEnvelope.serializer(), body).error }.getOrNull()
}
