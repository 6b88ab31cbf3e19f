/*
 * Keeps a single process-wide instance that records the app's first launch time in the private
 * "PREF" preferences file. A missing or zero value under "firstLaunch" means the app counts as
 * never launched. setFirstLaunchDate stores the current time, and clearFirstLaunchDate removes it,
 * so isFirstLaunch becomes true again.
 */
package ui

import android.content.Context
import android.content.SharedPreferences

class Stat private constructor(private val ctx: Context) {

    companion object {

        private var stat: Stat? = null

        fun getInstance(ctx: Context): Stat {
            stat.let {
                if (it == null) {
                    // Keeps the application context so the singleton does not hold the caller's
                    // activity.
                    val newObj = Stat(ctx.applicationContext)
                    stat = newObj
                    return newObj
                } else {
                    return it
                }
            }

        }
    }

    private val pref: SharedPreferences = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE)

    fun clearFirstLaunchDate() {
        pref.edit().remove("firstLaunch").commit()
    }

    fun getFirstLaunchDate(): Long? {
        // The default 0 stands for "never set", so a stored 0 also reads back as null.
        val value = pref.getLong("firstLaunch", 0)
        if (value == 0L) {
            return null
        }
        return value
    }

    fun isFirstLaunch(): Boolean {
        return getFirstLaunchDate() == null
    }

    fun setFirstLaunchDate() {
        // 当前时间（以ms为单位）距1970年1月1日的时间差
        val time = System.currentTimeMillis()
        // commit writes synchronously, so the value is saved before this returns.
        pref.edit().putLong("firstLaunch", time).commit()
    }
}
