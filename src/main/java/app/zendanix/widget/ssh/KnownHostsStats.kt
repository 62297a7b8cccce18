/*
 * Counts from KnownHosts.stats; hashed and ported lines never overlap.
 */
package app.zendanix.widget.ssh

data class KnownHostsStats(
    val entries: Int,
    val hashed: Int,
    val ported: Int,
)
