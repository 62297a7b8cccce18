package app.zendanix.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CompanionValidationTest {
    @Test
    fun normalizeUrlCompletesHostsAndRefusesWhatIsNoWebAddress() {
        assertEquals("https://claude.ai/", CompanionValidation.normalizeUrl(" claude.ai "))
        assertEquals("http://127.0.0.1:8080/", CompanionValidation.normalizeUrl("http://127.0.0.1:8080"))
        assertEquals("https://github.com/a?b=1", CompanionValidation.normalizeUrl("https://github.com/a?b=1"))
        for (bad in listOf("", "   ", "two words.com", "ftp://host/", "https://", "javascript:alert(1)")) {
            // The rejected input is passed as the failure message.
            assertNull(bad, CompanionValidation.normalizeUrl(bad))
        }
    }
}
