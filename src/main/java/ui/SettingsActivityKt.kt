/*
 * Reads the show-packets-from-this-app flag from the default shared preferences; it is false when
 * unset.
 */
@file:JvmName("SettingsActivityKt")

package ui

import android.content.Context
import android.preference.PreferenceManager

fun showPacketsFromThisApp(ctx: Context): Boolean {
    val pref = PreferenceManager.getDefaultSharedPreferences(ctx)
    return pref.getBoolean(SettingsActivity.PREF_KEY_SHOW_PACKETS_FROM_THIS_APP, false)
}
