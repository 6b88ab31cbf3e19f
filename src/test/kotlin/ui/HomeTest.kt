/*
 * Tests the home screen and the services it drives, with the VPN service and tunnel builder
 * replaced by shadows. Stat and ProxyWorker are static state, so each test starts with Stat
 * cleared and ends with ProxyWorker stopped. Starting a capture goes from the startStop item to
 * the storage permission, then VPN consent, then MyVpnService with cmd 1. That runs ProxyWorker
 * and inserts one capture set, and stopping sends cmd 2. The startStop icon level shows the state:
 * 0 when stopped, 1 when running. Further tests cover the walkthrough, the single-app chooser,
 * swiping sets away and the debug menu items.
 */
package ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.os.Looper
import android.os.SystemClock
import android.view.Menu
import android.view.MotionEvent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.galvonix.firewall.app.MyVpnService
import app.galvonix.firewall.proxy.CaptureTarget
import app.galvonix.firewall.proxy.ProxyWorker
import app.galvonix.firewall.proxy.ShadowTunnelBuilder
import app.galvonix.firewall.proxy.ShadowTunnelVpnService
import app.galvonix.provider.Contract.CaptureSet
import app.galvonix.sslcapture.R
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import testkit.idleUntil
import testkit.insertCapture
import testkit.insertSet
import testkit.install
import java.io.File
import java.time.Duration
import ui.home.AppHistory
import ui.home.AppsListActivity

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelVpnService::class, ShadowTunnelBuilder::class])
class HomeTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun firstLaunch() {
        // Stat keeps the preferences of the first application it saw
        Stat::class.java.getDeclaredField("stat").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopCapture() = ProxyWorker.getInstance().stop()

    private fun home() = Robolectric.setupActivity(HomeActivity::class.java)

    /**
     * Builds a new RoboMenu on every call, so its items reflect the activity's current state.
     */
    private fun menu(home: HomeActivity): Menu = RoboMenu(home).also { home.onCreateOptionsMenu(it) }

    /**
     * The icon level is 0 while stopped and 1 while capturing, as the tests assert.
     */
    private fun level(home: HomeActivity) = menu(home).findItem(R.id.startStop).icon!!.level

    private fun runService(intent: Intent): ServiceController<MyVpnService> {
        // A new tunnel from ShadowTunnelBuilder.fifo is assigned before the service is created, so
        // each run gets its own.
        ShadowTunnelBuilder.tunnel = ShadowTunnelBuilder.fifo(ctx.cacheDir)
        // startCommand passes flags 0 and start id 1.
        return Robolectric.buildService(MyVpnService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun firstLaunchOpensTheWalkthroughWhoseThreePagesEndIt() {
        // The first home launch starts the walkthrough. The second starts nothing, so it is shown
        // once.
        assertEquals(WalkThroughActivity::class.java.name, shadowOf(home()).nextStartedActivity.component!!.className)
        assertNull(shadowOf(home()).nextStartedActivity)

        val walk = Robolectric.setupActivity(WalkThroughActivity::class.java)
        // Each Next click must swap in the following page. Idling commits the fragment change
        // before the next lookup, and the third page's Next finishes the activity.
        for (page in listOf(WalkThrough1Fragment::class.java, WalkThrough2Fragment::class.java, WalkThrough3Fragment::class.java)) {
            val shown = walk.supportFragmentManager.findFragmentById(R.id.content)!!
            assertEquals(page, shown.javaClass)
            shown.view!!.findViewById<View>(R.id.next)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(walk.isFinishing)
    }

    @Test
    fun startAsksForStorageAndVpnConsentThenCapturesAllApps() {
        // A target set beforehand lets the test show that starting for all apps clears it, since
        // 10002 is accepted afterwards.
        CaptureTarget.setCaptureTarget(10001)
        val home = home()
        assertEquals(0, level(home))
        assertTrue(menu(home).findItem(R.id.start1).isVisible)
        home.onOptionsItemSelected(menu(home).findItem(R.id.startStop))

        val asked = shadowOf(home).lastRequestedPermission
        // Discards any activity started for result so far, so the next read returns the one
        // started after the permission result.
        shadowOf(home).nextStartedActivityForResult
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0])
        shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // After the grant, home requests VPN consent. Accepting it records a service start with
        // cmd 1.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val consent = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val start = shadowOf(ctx).nextStartedService
        assertEquals(1, start.getIntExtra("cmd", 0))
        assertTrue(CaptureTarget.isCaptureTarget(10002))

        // Robolectric only records started services, so the recorded intent is run here by hand.
        runService(start)
        assertTrue(ProxyWorker.getInstance().isRunning)
        assertEquals(1, ctx.contentResolver.query(CaptureSet.CONTENT_URI, null, null, null, null)!!.use { it.count })
        // The same home instance now shows level 1, and the start-one-app item is hidden.
        assertEquals(1, level(home))
        assertFalse(menu(home).findItem(R.id.start1).isVisible)
    }

    @Test
    fun deniedStorageStartsNothing() {
        val home = home()
        home.onOptionsItemSelected(menu(home).findItem(R.id.startStop))
        val asked = shadowOf(home).lastRequestedPermission
        shadowOf(home).nextStartedActivityForResult
        // After a denial, a toast explains it and no service intent is recorded.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Cannot write to storage", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(ctx).nextStartedService)
    }

    @Test
    fun stopSendsCmd2AndTheMenuShowsStopped() {
        // The service runs first, so a home opened afterwards already shows level 1.
        val service = runService(Intent().putExtra("cmd", 1))
        val home = home()
        assertEquals(1, level(home))
        home.onOptionsItemSelected(menu(home).findItem(R.id.startStop))
        val stop = shadowOf(ctx).nextStartedService
        assertEquals(2, stop.getIntExtra("cmd", 0))
        // The cmd 2 intent goes to the same controller as start id 2, which stops ProxyWorker.
        service.withIntent(stop).startCommand(0, 2)
        assertFalse(ProxyWorker.getInstance().isRunning)
        assertEquals(0, level(home))
    }

    @Test
    fun startOneAppCapturesTheAppChosenFromTheList() {
        install(ctx, "com.example.browser", "Browser", 10001)
        // Saved to AppHistory so that Mail heads the chooser as a recent app.
        AppHistory.saveHistory(install(ctx, "com.example.mail", "Mail", 10002))
        shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A null prepare result means consent was already given, so no consent activity comes
        // between the chooser and the service start.
        ShadowVpnService.setPrepareResult(null)
        val home = home()
        home.onOptionsItemSelected(menu(home).findItem(R.id.start1))
        val chooser = shadowOf(home).nextStartedActivityForResult

        val apps = Robolectric.buildActivity(AppsListActivity::class.java, chooser.intent).setup().get()
        val list = apps.findViewById<RecyclerView>(R.id.list)!!
        fun names() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name)!!.text.toString() }
        // the recent app first, then all apps by name
        idleUntil { list.childCount > 0 }
        // The recent app comes first, then every installed app by label. That list repeats Mail
        // and includes the app under test.
        assertEquals(listOf("Mail", "Browser", "Mail", "SSL Capture"), names())
        apps.findViewById<EditText>(R.id.searchText)!!.setText("BRO")
        // Each poll sleeps 150 ms before idling so the search has time to apply. "BRO" matches
        // Browser regardless of case.
        idleUntil { Thread.sleep(150); shadowOf(Looper.getMainLooper()).idle(); names() == listOf("Browser") }
        list.getChildAt(0).performClick()
        // The picked app moves to the front of the history, ahead of Mail.
        assertEquals(listOf("com.example.browser", "com.example.mail"), AppHistory.history.map { it.packageName })

        // Handing the chooser's result to home starts cmd 1 with only the picked app's uid as
        // target.
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, shadowOf(apps).resultIntent)
        assertEquals(1, shadowOf(ctx).nextStartedService.getIntExtra("cmd", 0))
        assertTrue(CaptureTarget.isCaptureTarget(10001))
        assertFalse(CaptureTarget.isCaptureTarget(10002))
    }

    @Test
    fun setsListNewestFirstAndSwipeAwayWithTheirCaptures() {
        // Start times order the list, so new (2000) shows above old (1000).
        insertSet(ctx, "old", 1000)
        insertSet(ctx, "new", 2000)
        val files = (1..3).map { File(ctx.filesDir, "c$it") }
        insertCapture(ctx, "old", files[0])
        insertCapture(ctx, "old", files[1])
        insertCapture(ctx, "new", files[2])
        val home = home()
        val list = home.findViewById<ListView>(R.id.list)!!
        idleUntil { list.childCount == 2 }
        // The status text carries each set's capture count: 1 for new and 2 for old.
        assertEquals(listOf("1捕获", "2捕获"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.status)!!.text.toString() })

        list.performItemClick(list.getChildAt(0), 0, 0)
        // Clicking row 0 opens the new set, passing its id as setId.
        assertEquals("new", shadowOf(home).nextStartedActivity.getStringExtra("setId"))

        // drag the old set's row sideways
        val row = list.getChildAt(1)
        // The vertical middle of the row, so every event stays on it.
        val y = row.top + row.height / 2f
        val t = SystemClock.uptimeMillis()
        // Goes down at x 10, moves to 60, then to 80% of the row's width, and goes up there. This
        // makes a sideways drag across most of the row.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
                MotionEvent.ACTION_MOVE to row.width * 0.8f, MotionEvent.ACTION_UP to row.width * 0.8f)) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        // Advances the main looper's clock by one second so delayed work from the swipe runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Removing the old set deletes both its capture files and its row. The new set's file and
        // row remain.
        idleUntil { !files[0].exists() }
        assertFalse(files[1].exists())
        assertTrue(files[2].exists())
        assertEquals(1, ctx.contentResolver.query(CaptureSet.CONTENT_URI, null, null, null, null)!!.use { it.count })
    }

    @Test
    fun swipedRowsStayHiddenUntilTheListReloads() {
        val adapter = SetListAdapter(ctx)
        // Four rows with ids 1 to 4.
        adapter.changeCursor(MatrixCursor(arrayOf("_id")).apply { (1..4L).forEach { addRow(arrayOf(it)) } })
        // delete takes positions in the currently shown rows. Position 0 hides id 1, and position
        // 1 then hides id 3, leaving 2 and 4.
        adapter.delete(intArrayOf(0))
        assertEquals(listOf(2L, 3L, 4L), (0 until adapter.count).map { adapter.getItemId(it) })
        adapter.delete(intArrayOf(1))
        assertEquals(listOf(2L, 4L), (0 until adapter.count).map { adapter.getItemId(it) })
    }

    @Test
    fun menuExtras() {
        val home = home()
        // Takes the walkthrough started by the first launch, so the next read sees only the one
        // from the menu.
        shadowOf(home).nextStartedActivity
        home.onOptionsItemSelected(menu(home).findItem(R.id.walkthrough))
        assertEquals(WalkThroughActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Opening home recorded a launch. clearFirstLaunchDate makes isFirstLaunch true again.
        assertFalse(Stat.getInstance(ctx).isFirstLaunch())
        home.onOptionsItemSelected(menu(home).findItem(R.id.clearFirstLaunchDate))
        assertTrue(Stat.getInstance(ctx).isFirstLaunch())
        home.onOptionsItemSelected(menu(home).findItem(R.id.dumpFD))
        // dumpFD logs a line starting "num fds=" under tag PC.
        assertTrue(ShadowLog.getLogsForTag("PC").any { it.msg.startsWith("num fds=") })
    }
}
