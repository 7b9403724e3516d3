package cn.belderia.scip

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's start (README), left out of the test run: the portal stand-in offers version 1.0.1 of
 * a package file, Robolectric creates ScipApplication and MainActivity as Android would, and the
 * main looper runs for a few seconds; then it prints what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = launch("1.0.1", "新版本：修复已知问题")
        idleUntil(3) { null }
        println("page: " + shadowOf(activity.webView).lastLoadedUrl)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println(if (dialog == null) "no upgrade dialog" else "dialog: ${shadowOf(dialog).title}\n        ${shadowOf(dialog).message}")
    }
}
