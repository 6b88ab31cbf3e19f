/*
 * Keeps one UID selected for capture in shared preferences; init must run first, since
 * setCaptureTarget writes through the lateinit pref.
 */
package app.galvonix.firewall.proxy

import android.content.Context
import android.content.SharedPreferences

object CaptureTarget {
    lateinit var pref: SharedPreferences
    private var targetUid = -1

    fun init(ctx: Context){
        pref = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE)
        targetUid = pref.getInt("targetUid", -1)
    }

    fun clearCaptureTarget(){
        setCaptureTarget(-1)
    }

    fun setCaptureTarget(uid: Int) {
        targetUid = uid
        pref.edit().putInt("targetUid", targetUid).apply()
    }

    fun isCaptureTarget(uid: Int):Boolean {
        // -1 means no target is set, so every UID matches.
        return if (targetUid == -1){
            true
        }else targetUid == uid
    }
}
