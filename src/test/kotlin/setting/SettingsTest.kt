/*
 * Checks AppSetting's SSL port-list parsing and its reload after a preference change. Also checks
 * how CaptureTarget keeps a uid across init. The second test relies on the application having
 * already run both inits. Its steps change shared state, so their order matters.
 */
package setting

import android.preference.PreferenceManager
import app.galvonix.firewall.proxy.CaptureTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun sslPortListParsing() {
        // Spaces and empty items are skipped. A non-number, 0, 65536 or null makes the whole
        // result null, while the empty string gives an empty list.
        assertEquals(listOf(443, 8443), AppSetting.parseSSLPortList(" 443,,8443"))
        assertEquals(emptyList<Int>(), AppSetting.parseSSLPortList(""))
        assertNull(AppSetting.parseSSLPortList("443,x"))
        assertNull(AppSetting.parseSSLPortList("0"))
        assertNull(AppSetting.parseSSLPortList("65536"))
        assertNull(AppSetting.parseSSLPortList(null))
        assertTrue(AppSetting.isSSLPortListValid("1,65535"))
    }

    @Test
    fun startLoadsTheStoredPortsAndTarget() {
        // the application has run AppSetting.init and CaptureTarget.init
        assertEquals(emptyList<Int>(), AppSetting.sslPorts)
        val ctx = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_key_custom_ssl_port", "8443, 993").commit()
        // Called after the commit so that AppSetting rereads the stored string.
        AppSetting.notifyPrefChanged()
        assertEquals(listOf(8443, 993), AppSetting.sslPorts)

        // Before any target is set, uid 10001 is accepted. After setCaptureTarget(10002) only
        // 10002 is accepted. clearCaptureTarget makes 10001 accepted again.
        assertTrue(CaptureTarget.isCaptureTarget(10001))
        CaptureTarget.setCaptureTarget(10002)
        assertFalse(CaptureTarget.isCaptureTarget(10001))
        assertTrue(CaptureTarget.isCaptureTarget(10002))
        // the target survives a restart
        CaptureTarget.init(ctx)
        assertFalse(CaptureTarget.isCaptureTarget(10001))
        CaptureTarget.clearCaptureTarget()
        assertTrue(CaptureTarget.isCaptureTarget(10001))
    }
}
