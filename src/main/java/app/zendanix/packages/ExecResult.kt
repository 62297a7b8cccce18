/*
 * Result of a guest command; success needs exit code zero and no error.
 */
package app.zendanix.packages

data class ExecResult(
    val exitCode: Int?,
    val stdout: String,
    val stderr: String,
    val error: String? = null,
) {
    val success: Boolean get() = exitCode == 0 && error == null
}
