package cn.belderia.scip

import android.os.Looper
import android.webkit.WebView
import cn.belderia.scip.http.HttpManager
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.liulishuo.okdownload.OkDownloadProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import portal.PortalStub
import java.io.File

/**
 * One portal stand-in a sandbox, since HttpManager keeps the base URL that it reads first. One call
 * loads the HTTP classes, so that the app's first check stays within its 3 s timeout.
 */
object TestPortal {
    val file: File = File.createTempFile("scip", ".apk").apply { writeText("scip package") }
    val stub = PortalStub(file, "1.0.0", "").also {
        System.setProperty("scip.baseUrl", it.baseUrl)
        HttpManager.instance.getVersionInfo().execute()
    }
}

/**
 * Starts the app as Android does, with the manifest's providers, against the portal stand-in
 * answering [portalVersion]. External storage stays where ScipPath first read it, as on a phone,
 * and has free space.
 */
fun launch(portalVersion: String = "1.0.0", desc: String = ""): MainActivity {
    TestPortal.stub.version = portalVersion
    TestPortal.stub.desc = desc
    ShadowEnvironment.setExternalStorageDirectory(File(ScipPath.getScipPath()).parentFile!!.toPath())
    ShadowStatFs.registerStats(ScipPath.getScipPath(), 4096, 4096, 4096)
    Robolectric.setupContentProvider(OkDownloadProvider::class.java, "cn.belderia.scip.com.liulishuo.okdownload")
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

val MainActivity.webView: BridgeWebView get() = findViewById(R.id.webview)

/** Runs the main looper until [done] gives a value, for at most [seconds]. */
fun <T> idleUntil(seconds: Int = 10, done: () -> T?): T? {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        idle()
        done()?.let { return it }
        Thread.sleep(20)
    }
    return null
}

/** Calls [name] as the page's WebViewJavascriptBridge.callHandler does; gives the script sent back. */
fun callFromPage(webView: WebView, name: String): String? {
    val bridge = shadowOf(webView).getJavascriptInterface("WebViewJavascriptBridgeNative")
    bridge.javaClass.getMethod("callHandler", String::class.java, String::class.java, String::class.java)
        .apply { isAccessible = true }
        .invoke(bridge, name, "", "cb1")
    idle()
    return shadowOf(webView).lastEvaluatedJavascript
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()
