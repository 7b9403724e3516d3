package cn.belderia.scip

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Environment
import android.view.KeyEvent
import android.webkit.WebView.HitTestResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import portal.PortalStub
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startLoadsThePageInPortrait() {
        val activity = launch()
        val app = RuntimeEnvironment.getApplication() as ScipApplication
        assertSame(app, ScipApplication.instance)
        // The application is already subscribed on the default bus once the activity is up.
        assertTrue(EventBus.getDefault().isRegistered(app))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals("file:///android_asset/web/index.html", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun getVersionAnswersTheManifestVersion() {
        // cb1 is the callback id that callFromPage passes, and the reply quotes both the id and
        // the version as JSON strings.
        assertEquals("WebViewJavascriptBridge._reply(\"cb1\", \"1.0.0\")", callFromPage(launch().webView, "getVersion"))
    }

    /**
     * Collects every AgreedEvent posted on the default EventBus while it is registered.
     */
    class AgreedListener {
        val events = ArrayList<AgreedEvent>()

        @Subscribe
        fun onAgreedEvent(event: AgreedEvent) {
            events.add(event)
        }
    }

    @Test
    fun agreedPostsAnAgreedEventToTheApplication() {
        val activity = launch()
        val listener = AgreedListener()
        EventBus.getDefault().register(listener)
        try {
            callFromPage(activity.webView, "agreed")
        } finally {
            EventBus.getDefault().unregister(listener)
        }
        assertEquals(1, listener.events.size)
        // The listener is gone by now, so a remaining subscriber shows that the application itself
        // receives AgreedEvent.
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(AgreedEvent::class.java))
        assertTrue(EventBus.getDefault().isRegistered(ScipApplication.instance))
    }

    @Test
    fun exitAppEndsTheProcessWithStatusZero() {
        val webView = launch().webView
        var status: Int? = null
        // checkExit records the status and throws, so System.exit doesn't end the test JVM.
        // checkPermission is emptied so that other checks, including removing this manager, pass.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}

            override fun checkExit(code: Int) {
                status = code
                throw SecurityException("exit $code")
            }
        })
        try {
            // runCatching swallows the SecurityException thrown from checkExit.
            runCatching { callFromPage(webView, "exitApp") }
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(0, status)
    }

    @Test
    fun longPressOnAnImageSavesItIntoDcim() {
        val image = File.createTempFile("scip", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, -1)) }
        val server = PortalStub(image, "", "")
        val activity = launch()
        // Granting before the press lets the save go ahead without a permission request.
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, server.fileUrl))
        shadowOf(activity.webView).onLongClickListener.onLongClick(activity.webView)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("下载保存图片？", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("保存成功", idleUntil { ShadowToast.getTextOfLatestToast() })
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), image.name)
        assertArrayEquals(image.readBytes(), saved.readBytes())
    }

    @Test
    fun longPressSavesNothingWhenRefusedUnreachableOrNotAnImage() {
        val activity = launch()
        // A press that isn't on an image opens no dialog.
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.UNKNOWN_TYPE, null))
        shadowOf(activity.webView).onLongClickListener.onLongClick(activity.webView)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, "http://127.0.0.1:9/a.png"))
        shadowOf(activity.webView).onLongClickListener.onLongClick(activity.webView)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The permission isn't granted yet, so confirming the save asks for it. The test answers
        // the request as denied, directly on the activity.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())

        // Resetting clears the earlier failure toast, so the next assertion only passes on a new
        // one.
        ShadowToast.reset()
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The hit result still points at the unreachable image. With the permission granted, the
        // download is tried and its failure is reported.
        shadowOf(activity.webView).onLongClickListener.onLongClick(activity.webView)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("保存失败", idleUntil { ShadowToast.getTextOfLatestToast() })
    }

    @Test
    fun downloadInThePageGoesToABrowsableView() {
        val activity = launch()
        // The arguments are url, user agent, content disposition, mime type and content length.
        shadowOf(activity.webView).downloadListener.onDownloadStart("http://127.0.0.1:9/a.zip", "agent", "", "application/zip", 3)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertEquals("http://127.0.0.1:9/a.zip", intent.dataString)
    }

    @Test
    fun backKeyGoesBackInThePageAndKeepsTheActivity() {
        val activity = launch()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With no history, back is still consumed: true is returned, goBack isn't called and the
        // activity doesn't finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(0, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView).setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
    }
}
