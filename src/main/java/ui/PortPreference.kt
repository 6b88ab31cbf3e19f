/*
 * An edit-text preference that normalizes a typed port list before storing it. setText passes the
 * text through AppSetting.parseSSLPortList, joins the parsed entries with commas, stores that
 * string, refreshes the summary and then calls AppSetting.notifyPrefChanged.
 */
package ui

import android.content.Context
import android.preference.EditTextPreference
import android.text.TextUtils
import android.util.AttributeSet

import setting.AppSetting

class PortPreference : EditTextPreference {
    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
    }

    override fun setText(text: String?) {
        var t = if (text == null)
            null
        else
            AppSetting.parseSSLPortList(text)?.map { it.toString() }?.joinToString(",")

        super.setText(t)
        updateSummary()

        AppSetting.notifyPrefChanged()
    }

    fun updateSummary() {
        var sum: String
        var t = text
        // Null or empty text shows "None" as the summary.
        if (TextUtils.isEmpty(t)) {
            sum = "None"
        } else {
            sum = t
        }
        summary = sum
    }
}
