/*
 * Checks the verdicts of VpnConfigValidator.validate, which returns null for a config it accepts
 * and a message string for one it refuses.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.VpnConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Connect checks a config before it goes to the VPN process. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VpnConfigValidatorTest {
    /**
     * The limits are kept small so that short inputs can reach both the size rule and the rule
     * that shortens error text.
     */
    private val validator = VpnConfigValidator(maxConfigSizeChars = 50, maxJsonErrorMessageLength = 10)

    @Test
    fun acceptsAJsonObjectAndRejectsWhatTheServiceCannotRun() {
        // A JSON object passes, even though its outbounds array is empty.
        assertNull(validator.validate(VpnConfig("""{"outbounds":[]}""")))
        // Text that is only whitespace counts as empty.
        assertEquals("empty config", validator.validate(VpnConfig("  ")))
        // The input is "{" plus 60 characters, 61 in all, which is over the 50-character limit.
        // The size check wins even though the text is also malformed JSON.
        assertTrue(validator.validate(VpnConfig("{" + "x".repeat(60)))!!.startsWith("config too large"))
        assertTrue(validator.validate(VpnConfig("{\"a\":"))!!.startsWith("malformed JSON"))
        // With error text capped at 10 characters, the parser message for "[1," is expected to end
        // in an ellipsis.
        assertTrue(validator.validate(VpnConfig("[1,"))!!.endsWith("..."))
    }
}
