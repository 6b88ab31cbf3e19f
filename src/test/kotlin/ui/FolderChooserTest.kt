/*
 * Drives FolderChooserActivity. It opens in the folder saved as lastSaveDir in the PREF
 * preferences and lists folders before files. A click enters a folder and up leaves it. It returns
 * the chosen path as the fileName extra and saves the folder again. The second test hands a denied
 * storage result straight to the chooser fragment.
 */
package ui

import android.Manifest
import android.app.Activity
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.galvonix.sslcapture.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testkit.idleUntil
import ui.folder.FolderChooserActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FolderChooserTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun browseUpPickAFileOrTypeANameAndSaveRemembersTheFolder() {
        val base = File(ctx.filesDir, "base")
        File(base, "zdir").mkdirs()
        File(base, "a.pcap").writeText("old")
        // Saved before launch so the chooser opens in base.
        ctx.getSharedPreferences("PREF", 0).edit().putString("lastSaveDir", base.path).commit()
        // Granted before launch. The second test covers the denied case.
        shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.setupActivity(FolderChooserActivity::class.java)
        val list = activity.findViewById<ListView>(R.id.list)!!
        val dirName = activity.findViewById<TextView>(R.id.dirName)!!
        val fileName = activity.findViewById<EditText>(R.id.fileName)!!
        val save = activity.findViewById<TextView>(R.id.save)!!
        // The adapter holds File items. The listing arrives asynchronously, so every check on it
        // waits with idleUntil.
        fun names() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as File).name }

        // folders first
        idleUntil { names() == listOf("zdir", "a.pcap") }
        assertEquals(base.path, dirName.text.toString())
        // Save is disabled before any file name is chosen or typed.
        assertFalse(save.isEnabled)
        // Row 0 is zdir, which is empty, so after the click the list has no rows.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        idleUntil { dirName.text.toString() == File(base, "zdir").path && list.adapter.count == 0 }
        activity.findViewById<TextView>(R.id.up)!!.performClick()
        idleUntil { names() == listOf("zdir", "a.pcap") }

        // an existing file is overwritten, a new name is saved
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        // Picking an existing file fills the name field and relabels the button Overwrite. Typing
        // a name not in the folder restores the save label.
        assertEquals(listOf("a.pcap", "Overwrite"), listOf(fileName.text.toString(), save.text.toString()))
        fileName.setText("new.pcap")
        assertEquals("保存", save.text.toString())
        save.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result joins the current folder with the typed name, and the same folder is written
        // back to lastSaveDir.
        assertEquals(File(base, "new.pcap").path, shadowOf(activity).resultIntent.getStringExtra("fileName"))
        assertEquals(base.path, ctx.getSharedPreferences("PREF", 0).getString("lastSaveDir", null))
    }

    @Test
    fun deniedStorageClosesTheChooser() {
        val activity = Robolectric.setupActivity(FolderChooserActivity::class.java)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.folderChooser)!!
        // Sends request code 201 with -1, which is PackageManager.PERMISSION_DENIED. The activity
        // must then finish.
        fragment.onRequestPermissionsResult(201, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(-1))
        assertEquals(true, activity.isFinishing)
    }
}
