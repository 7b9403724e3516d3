/*
 * Runs the update check end to end against the shared TestPortal. A test writes the package bytes
 * into TestPortal.file, launch sets the offered version, and the test then watches the app's
 * dialog, the OkDownload transfer and the install intent. The package lands as
 * scip-<version>-<md5>.apk in the download folder, so tests rebuild that name from the bytes.
 * ended fills through a global OkDownload monitor.
 */
package cn.belderia.scip

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import com.liulishuo.okdownload.DownloadMonitor
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {

    /** What OkDownload reports of every task's end. */
    private val ended = ArrayList<EndCause>()

    /**
     * setMonitor replaces whatever monitor the OkDownload singleton held, so only the latest
     * activity's tasks are counted from here on.
     */
    private fun watchDownloads() {
        OkDownload.with().setMonitor(object : DownloadMonitor {
            override fun taskStart(task: DownloadTask) {}
            override fun taskDownloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {}
            override fun taskDownloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause?) {}
            override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?) {
                ended.add(cause)
            }
        })
    }

    /**
     * The monitor is set after launch, which registers OkDownloadProvider. The storage permission
     * is granted so the download starts without a permission request.
     */
    private fun offer(version: String, desc: String = ""): MainActivity {
        val activity = launch(version, desc)
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        watchDownloads()
        return activity
    }

    private fun dialog(seconds: Int = 5): AlertDialog? = idleUntil(seconds) { ShadowAlertDialog.getLatestAlertDialog() }

    /**
     * Lowercase hex, the same form PortalStub serves, so the expected file name matches.
     */
    private fun md5(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun updateIsOfferedDownloadedAndInstalled() {
        val bytes = Random.nextBytes(300_000)
        TestPortal.file.writeBytes(bytes)
        val activity = offer("1.0.1", "修复问题")
        val dialog = dialog()!!
        assertEquals("有新版本1.0.1，是否更新？", shadowOf(dialog).title)
        assertEquals("修复问题", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val intent = idleUntil { shadowOf(activity).nextStartedActivity }!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The package is handed over through the app's FileProvider, so the installer needs the
        // read grant checked next.
        assertEquals("content://cn.belderia.scip.fileprovider/download/scip-1.0.1-${md5(bytes)}.apk", intent.dataString)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(bytes, File(ScipPath.getDownloadStorageDir(), "scip-1.0.1-${md5(bytes)}.apk").readBytes())
    }

    @Test
    fun packageWithAWrongMd5IsDeletedAndNotInstalled() {
        TestPortal.file.writeBytes(Random.nextBytes(1000))
        val activity = offer("1.0.3")
        val dialog = dialog()!!
        val offered = File(ScipPath.getDownloadStorageDir(), "scip-1.0.3-${md5(TestPortal.file.readBytes())}.apk")
        // The portal computes md5 for each request, so the offered checksum no longer matches the
        // bytes that will download.
        TestPortal.file.writeBytes(Random.nextBytes(1000)) // the portal's package changes after its answer
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // OkDownload still reports COMPLETED; the mismatch is caught by the app after the
        // transfer.
        assertEquals(EndCause.COMPLETED, idleUntil { ended.firstOrNull() })
        // The lambda gives null while the file exists, so this waits up to 5 s for its deletion.
        assertNotNull(idleUntil(5) { if (offered.exists()) null else true })
        // An extra second lets a late install intent appear before asserting there is none.
        idleUntil(1) { null }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun noDialogUnlessTheOfficialRemoteVersionIsNewer() {
        // An equal version, a pre-release and an empty version must all show no dialog. The
        // version is the assertion message.
        for (version in listOf("1.0.0", "1.0.1-beta", "")) {
            launch(version)
            assertNull(version, dialog(2))
        }
    }

    @Test
    fun cancelStartsNoDownload() {
        offer("1.0.2")
        dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil(2) { null }
        assertTrue(ended.isEmpty())
        assertFalse(File(ScipPath.getDownloadStorageDir(), "scip-1.0.2-${md5(TestPortal.file.readBytes())}.apk").exists())
    }

    @Test
    fun nonOfficialLocalBuildIsOfferedAnEqualVersion() {
        val app = RuntimeEnvironment.getApplication()
        // A local versionName with a suffix isn't official, so the same official remote version is
        // offered.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0.1-dev"
        launch("1.0.1")
        assertEquals("有新版本1.0.1，是否更新？", shadowOf(dialog()!!).title)
    }
}
