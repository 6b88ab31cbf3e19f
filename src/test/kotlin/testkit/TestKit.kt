/*
 * Shared helpers for the UI tests. insertSet and insertCapture write rows through the app's
 * content resolver and assert what it returns. install registers a package with the shadow package
 * manager. idleUntil pumps the Robolectric main looper while work on other threads finishes. A
 * capture row names its set through CAPTURE_SET_ID.
 */
package testkit

import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import app.galvonix.provider.Contract.Capture
import app.galvonix.provider.Contract.CaptureSet
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.io.File

fun insertSet(ctx: Context, id: String, time: Long) {
    val v = ContentValues()
    v.put(CaptureSet.CAPTURE_SET_ID, id)
    v.put(CaptureSet.CAPTURE_START_TIME, time)
    // The insert must return exactly the URI that buildCaptureSetUri gives for id. A null or
    // different URI fails the test.
    assertEquals(CaptureSet.buildCaptureSetUri(id), ctx.contentResolver.insert(CaptureSet.CONTENT_URI, v))
}

fun insertCapture(ctx: Context, setId: String, file: File, pkgs: String = "com.example.app", appName: String = "App",
                  port: Int = 443, protocol: Int = 6, proxyType: Int = Capture.CAPTURE_PROXY_TYPE_SSL): Long {
    // The file is created only when missing, so existing content is kept. The row stores its path,
    // which lets deletion tests watch the file vanish.
    if (!file.exists()) file.writeText("data")
    val v = ContentValues()
    v.put(Capture.CAPTURE_TIME, 1000L)
    v.put(Capture.CAPTURE_FILE_NAME, file.path)
    v.put(Capture.CAPTURE_SERVER_IP, "127.0.0.1")
    v.put(Capture.CAPTURE_SERVER_PORT, port)
    v.put(Capture.CAPTURE_APP_NAME_MAIN, appName)
    v.put(Capture.CAPTURE_APP_NAME_ALL, appName)
    v.put(Capture.CAPTURE_PROXY_TYPE, proxyType)
    v.put(Capture.CAPTURE_PROTOCOL_NO, protocol)
    v.put(Capture.CAPTURE_PKG_NAME_ALL, pkgs)
    v.put(Capture.CAPTURE_SET_ID, setId)
    // The new row's id is the last segment of the returned URI. A null URI or a non-numeric
    // segment throws.
    return ctx.contentResolver.insert(Capture.CONTENT_URI, v)!!.lastPathSegment!!.toLong()
}

/**
 * Installs an app whose label is label and whose uid is uid.
 */
fun install(ctx: Context, pkg: String, label: String, uid: Int): ApplicationInfo {
    val info = PackageInfo()
    info.packageName = pkg
    info.applicationInfo = ApplicationInfo()
    info.applicationInfo!!.packageName = pkg
    info.applicationInfo!!.uid = uid
    info.applicationInfo!!.nonLocalizedLabel = label
    // After this, the shadow package manager knows the package by name. With nonLocalizedLabel
    // set, loading the label returns it unchanged.
    shadowOf(ctx.packageManager).installPackage(info)
    return info.applicationInfo!!
}

/**
 * Runs the main looper, and lets background work (loaders, tasks) go on, until cond holds.
 */
fun idleUntil(cond: () -> Boolean) {
    // Gives up 10 seconds of wall time after the call.
    val end = System.currentTimeMillis() + 10000
    while (true) {
        // Runs every task queued on the paused main looper, including results posted from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        // Waits 20 ms between polls so background threads can make progress.
        Thread.sleep(20)
    }
}
