package app.galvonix.firewall.app

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

object AppInfo {
    /**
     * The app's icon, or the system's default icon for a package that isn't installed.
     */
    @JvmStatic
    fun getIcon(ctx: Context, pkg: String): Drawable {
        val pm = ctx.packageManager
        return try {
            pm.getApplicationIcon(pkg)
        } catch (e: PackageManager.NameNotFoundException) {
            pm.defaultActivityIcon
        }
    }
}
