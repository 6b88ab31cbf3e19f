package ui.home

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

/**
 * Container for storing the list of apps you accessed in the past
 */
object AppHistory {

    /**
     * Upper bound on stored entries; older entries are dropped on each save.
     */
    private val MAX_HISTORY = 3

    lateinit var history: ArrayList<History>

    lateinit var ctx: Context

    /**
     * Must run before loadHistory or saveHistory, since both read ctx and history is lateinit.
     */
    fun init(ctx: Context){
        this.ctx = ctx
        history = loadHistory()
    }

    /**
     * Load app history
     */
    fun loadHistory(): ArrayList<History>{
        val prefs = ctx.getSharedPreferences("PREF", Activity.MODE_PRIVATE)
        val gson = Gson()
        val str = prefs.getString("appHistory","")
        // Gson yields null for the empty default, so a first run gets an empty list.
        return gson.fromJson(str, HistoryListType().type) ?: ArrayList()
    }

    /**
     * Save app history
     */
    fun saveHistory(app: ApplicationInfo){
        val iterator = history.listIterator()
        // Remove earlier entries of the same app from list
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.packageName == app.packageName) {
                iterator.remove();
            }
        }
        // Newest first. With [A, B, C] saved and D opened, the list becomes [D, A, B, C], then is
        // trimmed to [D, A, B].
        history.add(0,History(app.uid,app.packageName))
        // Drop the oldest entries beyond the limit
        while (history.size > MAX_HISTORY){
            history.removeAt(MAX_HISTORY)
        }
        val gson = Gson()
        // Shares the "PREF" file with the store chooser; apply writes in the background.
        ctx.getSharedPreferences("PREF", Activity.MODE_PRIVATE).edit().putString("appHistory",gson.toJson(history)).apply()
    }

    /**
     * Helper class for GSON
     */
    private class HistoryListType : TypeToken<ArrayList<History>>()
}
