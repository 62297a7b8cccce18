/*
 * Parses ~/.ssh/config text into SshHost entries and checks which ssh targets match an entry. A
 * Host line with several names yields one entry per name, wildcard hosts and Match blocks are
 * dropped, and "Key=value" is read like "Key value".
 */
package app.zendanix.widget.ssh

import org.junit.Assert.assertEquals
import org.junit.Test

/** ~/.ssh/config hosts (wildcards and Match blocks left out) and which ssh clients go to them. */
class SshFilesTest {
    @Test
    fun configHostsAndLiveTargets() {
        val hosts = SshFiles.parseConfig(
            """
            User nobody
            Host build box   # two aliases
              HostName 10.0.0.5
              User dev
              Port 2222
            Host *.internal
              User ops
            Host pi
              HostName=raspberrypi.local
            Match exec true
              User x
            """.trimIndent(),
        )
        // The leading global "User nobody" is not applied: pi has no user and keeps the default
        // port.
        assertEquals(
            listOf(
                SshHost("build", "10.0.0.5", "dev", 2222),
                SshHost("box", "10.0.0.5", "dev", 2222),
                SshHost("pi", "raspberrypi.local"),
            ),
            hosts,
        )
        val build = hosts[0]
        assertEquals(true, sshEntryMatchesTarget(build, "build"))
        // A user@host target matches through HostName and User, while a different user or another
        // alias does not.
        assertEquals(true, sshEntryMatchesTarget(build, "dev@10.0.0.5"))
        assertEquals(false, sshEntryMatchesTarget(build, "root@10.0.0.5"))
        assertEquals(false, sshEntryMatchesTarget(build, "pi"))
    }
}
