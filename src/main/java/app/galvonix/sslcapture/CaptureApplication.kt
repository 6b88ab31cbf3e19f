package app.galvonix.sslcapture

import android.app.Application

import app.galvonix.firewall.proxy.CaptureTarget
import setting.AppSetting
import ui.home.AppHistory

/**
 * Initializes the app-wide settings objects before any screen or service uses them.
 */
class CaptureApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppSetting.init(this)
        CaptureTarget.init(this)
        AppHistory.init(this)
    }
}
