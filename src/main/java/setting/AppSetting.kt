/*
 * Holds app settings read from the default SharedPreferences, chiefly the custom SSL port list.
 * init must run before anything else reads pref or sslPorts: it sets pref, applies defaults from
 * the preferences XML (with readAgain false, so only once), and parses the port list.
 * notifyPrefChanged re-parses the list after the setting is edited.
 */
package setting

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.TextUtils

import app.galvonix.sslcapture.R

object AppSetting {
    private val PREF_KEY_CUSTOM_SSL_PORT = "pref_key_custom_ssl_port"
    lateinit var pref: SharedPreferences
    lateinit var sslPorts: List<Int>

    fun init(ctx: Context) {
        pref = PreferenceManager.getDefaultSharedPreferences(ctx)
        PreferenceManager.setDefaultValues(ctx, R.xml.preferences, false)
        load()
    }

    private fun load() {
        // A missing or invalid stored string leaves sslPorts as an empty list rather than null.
        sslPorts = parseSSLPortList(pref.getString(PREF_KEY_CUSTOM_SSL_PORT, null)) ?: emptyList()
    }

    fun notifyPrefChanged() {
        load()
    }

    fun isSSLPortListValid(s: String): Boolean {
        return parseSSLPortList(s) != null
    }

    /**
     * 不正な値があれば null を返す
     */
    fun parseSSLPortList(s: String?): List<Int>? {
        if (s == null) {
            return null
        }
        // For example, " 443, 8443" gives [443, 8443], "443,,80" skips the empty entry, and
        // "443,abc" makes toInt throw, which is caught and returns null.
        return try {
            s.split(",")
                    .map { it.trim() }
                    .filterNot { TextUtils.isEmpty(it) }
                    .map { it.toInt(10) }
                    .map {
                        // Because map is inline, this return leaves parseSSLPortList itself, so
                        // one out-of-range port such as 70000 rejects the whole list.
                        if (it <= 0 || it > 65535) {
                            return null
                        }
                        it
                    }
        } catch (e: Exception) {
            null
        }
    }
}
