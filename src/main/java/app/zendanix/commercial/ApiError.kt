package app.zendanix.commercial

import java.io.IOException

/**
 * Typed failures of the licence backend. [GateText.forError] turns each into user-facing copy.
 */
sealed class ApiError(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    /** The server could not be reached. */
    class Network(cause: IOException) : ApiError(cause.message, cause)

    /** HTTP 429. */
    class RateLimited : ApiError("Rate limited")

    /** A 5xx status, or a 2xx body that did not match the contract. */
    class Server(val code: String, message: String, val requestId: String?) : ApiError(message)

    /** The server refused this account or device (DEVICE_LIMIT, SUSPENDED, TRIAL_ALREADY_USED). */
    class Locked(val code: String, message: String? = null) : ApiError(message)

    /** The request or credentials were refused; [status] is the HTTP status when it came from the server. */
    class Invalid(val code: String, message: String? = null, val status: Int? = null) : ApiError(message)
}
