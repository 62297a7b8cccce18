/*
 * Checks PathSafety.validatePath on typed paths, and ZipArchiveOps.extract on a zip whose only
 * entry name climbs out of the target folder. The area is a LocalStorageArea over a temporary
 * rootfs folder.
 */
package app.zendanix.files

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Paths that would leave an area are refused: typed paths, and a zip's entry names on extract. */
class PathSafetyTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun pathsEscapingTheAreaAreRefused() {
        assertNull(PathSafety.validatePath("/root/../etc"))
        assertNull(PathSafety.validatePath("root/x"))
        assertNull(PathSafety.validatePath("/root/\u0000x"))
        // Repeated and trailing slashes collapse, so an untidy absolute path still gives a plain
        // AreaPath.
        assertEquals(AreaPath("/root/x"), PathSafety.validatePath("//root//x/"))

        val rootfs = tmp.newFolder("rootfs")
        val area = LocalStorageArea(rootfs, AreaId(AreaKind.GUEST_LINUX, "default"), "Linux")
        ZipOutputStream(java.io.File(rootfs, "evil.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("../../outside.txt"))
            zip.write("x".toByteArray())
            zip.closeEntry()
        }
        val result = ZipArchiveOps.extract(area, AreaPath("/evil.zip"), AreaPath("/out"), {}, { false })
        assertTrue(result is ZipArchiveOps.ZipResult.Failed)
        // Resolved from rootfs/out, the entry's two ".." steps would land at the temporary root,
        // so no file may appear there.
        assertFalse(java.io.File(tmp.root, "outside.txt").exists())
    }
}
