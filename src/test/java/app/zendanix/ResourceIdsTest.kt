/*
 * Walks each nested class of R by reflection and checks that every field's id resolves back to a
 * name matching its class and field. It then reads one string and one plural to check values as
 * well as ids.
 */
package app.zendanix

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every id that the committed R.java names resolves, in the built resource apk, to its own resource. */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun apkHoldsEveryCommittedId() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        R::class.java.declaredClasses.forEach { type ->
            type.declaredFields.forEach { f ->
                val name = res.getResourceName(f.getInt(null))
                // The resource name comes back as package:type/entry. Dots are mapped to
                // underscores, as R field names have them, and the package's own dot is put back.
                assertEquals("app.zendanix:${type.simpleName}/${f.name}", name.replace('.', '_').replaceFirst("app_zendanix", "app.zendanix"))
            }
        }
        assertEquals("ZendaNix", res.getString(R.string.app_name))
        assertEquals("3 sessions", res.getQuantityString(R.plurals.fgs_notification_sessions, 3, 3))
    }
}
