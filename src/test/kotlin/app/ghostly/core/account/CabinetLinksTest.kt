/*
 * Deep links: which links Cabinet.linkTarget routes to a cabinet section, and the sub ids
 * Cabinet.subIdOf reads from subscription links.
 */
package app.ghostly.core.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Checks the companion helpers Cabinet.linkTarget and Cabinet.subIdOf on literal strings, with no
 * cabinet, controller or backend. Each assertion is one link and the section, id or null it should
 * yield.
 */
class CabinetLinksTest {
    @Test
    fun appAndSiteLinksOpenTheirSection() {
        assertEquals("topup" to null, Cabinet.linkTarget("ghostly://topup"))
        // The spaces around the link and the upper-case scheme are accepted, so input is trimmed
        // and the scheme compared without case; a paid-order link opens the plain "cabinet"
        // section with no id.
        assertEquals("cabinet" to null, Cabinet.linkTarget(" GHOSTLY://paid?order=1 "))
        assertEquals("renew" to "sub_abc123", Cabinet.linkTarget("https://ghostly.example/#renew=sub_abc123&x=1"))
        // An empty renew value still routes to renew, with a null id rather than an empty string.
        assertEquals("renew" to null, Cabinet.linkTarget("https://cabinet.example/#renew="))
        assertEquals("cabinet" to null, Cabinet.linkTarget("https://www.ghostly.example/a#cabinet"))
        // A bot start parameter on t.me also counts, but only for the bot named here, as the
        // otherbot case below shows.
        assertEquals("renew" to null, Cabinet.linkTarget("https://t.me/GhostlyVPNruBot?start=renew"))
    }

    @Test
    fun foreignAndMalformedLinksAreNotOurs() {
        assertNull(Cabinet.linkTarget("ghostly://settings"))
        assertNull(Cabinet.linkTarget("https://evil.example/#renew=sub_abc123"))
        assertNull(Cabinet.linkTarget("https://notghostly.example/#cabinet"))
        assertNull(Cabinet.linkTarget("https://t.me/otherbot?start=renew"))
        assertNull(Cabinet.linkTarget("ftp://ghostly.example/#cabinet"))
        // Fragment keys are matched with case, unlike the scheme: "Renew" is not ours.
        assertNull(Cabinet.linkTarget("https://ghostly.example/#Renew"))
        assertNull(Cabinet.linkTarget("https://"))
    }

    @Test
    fun subIdOfReadsTheLastPathSegment() {
        assertEquals("sub_abc123", Cabinet.subIdOf("https://ghostly.example/sub/sub_abc123/?x=1#f"))
        // A trailing slash, query and fragment are ignored when reading the id, yet "sub_abc"
        // gives null where "sub_abc123" is read.
        assertNull(Cabinet.subIdOf("https://ghostly.example/sub/sub_abc"))
        assertNull(Cabinet.subIdOf("not a link"))
    }
}
