/*
 * Hosts a bundled web page in a JS-bridge WebView and then runs a self-update flow. onCreate sets
 * up the WebView on the subscribing thread: bridge handlers for version, exit and agreement, a
 * download hand-off to an external app, and a long-press handler that saves images to DCIM through
 * loadImage. Because of concatWith, checkUpgrade on an IO thread starts only after that setup
 * completes. checkUpgrade is one Rx chain: fetch remote version info, filter it against the local
 * version, confirm with the user, request storage permission, download the APK, verify its MD5 and
 * launch the installer. Any error or refusal ends the chain and is only logged.
 */
package cn.belderia.scip

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.DownloadListener
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.FileProvider

import cn.belderia.scip.Utils.ComparisonOrder
import cn.belderia.scip.Utils.FileUtil
import cn.belderia.scip.Utils.VersionUtils
import cn.belderia.scip.download.AdapterDownloadListener
import cn.belderia.scip.http.HttpManager
import cn.belderia.scip.http.VersionInfoResult

import com.bumptech.glide.Glide
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.StatusUtil
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Implements DownloadListener itself, so download requests from the page arrive in onDownloadStart
 * below.
 */
class MainActivity : BaseActivity(), DownloadListener {
    /**
     * Assigned inside the setup Completable in onCreate. The back-key and long-press handlers read
     * it and would throw if they ran before that assignment.
     */
    private lateinit var webView: BridgeWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Translucency is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added because
        // statusBarColor is only drawn with that flag set. Here the colour is white.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.WHITE
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Timber.v("onCreate")
        // Completable.fromAction has no subscribeOn, so this setup runs synchronously on the
        // subscribing thread, which is the main thread as WebView needs. concatWith subscribes to
        // the upgrade check only after this action completes, and that check is moved to the IO
        // scheduler.
        Completable.fromAction {
            webView = findViewById<BridgeWebView>(R.id.webview).also {
                it.webChromeClient = WebChromeClient()
                val webSettings = it.settings
                webSettings.setDomStorageEnabled(true)
                webSettings.allowFileAccess = true
                it.loadUrl("file:///android_asset/web/index.html")
                // The page's JavaScript calls bridge handlers by name. getVersion answers through
                // the callback with the installed versionName.
                it.registerHandler("getVersion") { data, function ->
                    Timber.v("handler = getVersion, data = $data")
                    function.onCallBack(VersionUtils.getAppInfo(this).versionName)
                }
                // exitApp ends the whole process at once without finishing the activity, and it
                // never answers the callback.
                it.registerHandler("exitApp") { data, function ->
                    Timber.v("handler = exitApp")
                    System.exit(0)
                }
                // agreed posts an AgreedEvent on the default EventBus for whatever subscribes and
                // sends no reply to the page.
                it.registerHandler("agreed") { data, function ->
                    Timber.v("handler = agreed")
                    EventBus.getDefault().post(AgreedEvent())
                }
                it.setDownloadListener(this)

                // The long press reacts only to images or image links. Choosing download requests
                // storage permission, then saves the image from the URL in hitTestResult.extra.
                // Returning false keeps the default long-press behaviour.
                it.setOnLongClickListener {
                    // hitTestResult can be null, and then the long press is left unhandled.
                    val result = webView.hitTestResult ?: return@setOnLongClickListener false
                    if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {// 点击到图片或有图片链接的区域
                        val builder = AlertDialog.Builder(this)
                            .setTitle("下载保存图片？")
                            .setCancelable(true)
                        builder.setPositiveButton("下载") { dialog, which ->
                            dialog.dismiss()
                            // 保存图片到目录需要写文件权限
                            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe { granted ->
                                if (granted) { // Always true pre-M
                                    Timber.v("已授权！")
                                    // loadImage schedules its own IO work, so it can be called
                                    // directly from the permission callback.
                                    loadImage(result.extra!!)
                                } else {
                                    Timber.w("拒绝授权！")
                                    // runOnUiThread lets the toast show whichever thread delivers
                                    // the permission result.
                                    runOnUiThread {
                                        Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                        builder.setNegativeButton("取消") { dialog, which ->
                            dialog.dismiss()
                        }
                        builder.create().show()
                    }
                    false/* 返回false表示没有消费这个长按事件，系统默认处理照常进行 */
                }
            }
        }
            .concatWith(Completable.fromAction { checkUpgrade() }.subscribeOn(Schedulers.io()))
            .subscribe()
    }

    /**
     * Fetches the image through Glide as a cached file, copies it into the public DCIM directory
     * under the URL's last path segment, then asks the media scanner to index it. Glide's
     * submit().get() blocks, which is why the body runs on Schedulers.io(). Any exception, from
     * the fetch or the copy, ends in the failure toast.
     */
    private fun loadImage(url: String) {
        Completable.fromAction {
            try {
                val file = Glide.with(this).asFile().load(url).submit().get()
                // Only "/" is used for splitting, so a URL ending in /a/b.jpg?x=1 is saved as
                // "b.jpg?x=1".
                val name = url.split("/").last()
                val targetFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name)
                FileUtil.copy(file, targetFile)
                // The scan broadcast lets gallery apps list the new image without waiting for a
                // later media scan.
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetFile)))
                // Toasts must be shown on the main thread, hence runOnUiThread from this IO-thread
                // block.
                runOnUiThread {
                    Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show()
                }
            }

        }.subscribeOn(Schedulers.io()).subscribe()
    }

    /**
     * Each WebView download is handed off as a browsable VIEW intent so another app performs it.
     * Only url is used; the other arguments are ignored.
     */
    override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimeType: String, contentLength: Long) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * 为WebView加载后退功能
     */

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only ACTION_DOWN events are handled here. Any other action, or a null event, goes to the
        // default handling.
        return if (event == null || event.action != KeyEvent.ACTION_DOWN) {
            super.onKeyDown(keyCode, event)
        } else when (keyCode) {
            // Back is always consumed. It moves back in WebView history when it can and otherwise
            // does nothing, so it never reaches the default back handling from here.
            KeyEvent.KEYCODE_BACK -> {
                if (webView.canGoBack()) {
                    webView.goBack()
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Each stage passes a VersionInfoResult along. filter turns the Single into a Maybe, so when
     * no update is needed it completes empty and all later stages are skipped. Any thrown
     * exception or emitter.onError goes straight to the error logger in subscribe.
     */
    private fun checkUpgrade() {
        val versionInfoDisposable = Single.create<VersionInfoResult> { emitter ->
            Timber.v("开始下载版本信息")
            // enqueue reports asynchronously. The Single waits for either callback, and timeout
            // fails it with a TimeoutException if neither arrives within 3 seconds.
            HttpManager.instance.getVersionInfo().enqueue(object : Callback<VersionInfoResult> {
                override fun onFailure(call: Call<VersionInfoResult>, t: Throwable) {
                    Timber.w(t)
                    emitter.onError(t)
                }

                override fun onResponse(call: Call<VersionInfoResult>, response: Response<VersionInfoResult>) {
                    Timber.v("body: ${response.body()?.desc}")
                    // Retrofit gives a null body for non-2xx responses, so those and empty bodies
                    // become an error rather than success.
                    response.body()?.also {
                        emitter.onSuccess(it)
                    } ?: emitter.onError(IllegalArgumentException("版本信息不完整"))
                }
            })
        }.timeout(3, TimeUnit.SECONDS)
            .filter { result ->
                Timber.v("检查版本信息有效性")
                // A missing url or version throws, which the Maybe reports as an error, not as an
                // empty result.
                if (result.url.isEmpty()) throw IllegalStateException("下载地址为空")
                if (result.version.isEmpty()) throw IllegalStateException("版本号为空")
                val localVersionInfo = VersionUtils.getAppInfo(this)
                // When the local build is official, the remote version must be official too, and
                // versionsOrder(local, remote) must be Ascending. Otherwise only a Descending
                // order is rejected, so any other result, such as an equal ordering, passes.
                if (VersionUtils.isOfficial(localVersionInfo.versionName)) {
                    // 发布版本先检查是否是正式版，然后判断升序才更新
                    if (!VersionUtils.isOfficial(result.version)) {
                        Timber.w("remote version is ${result.version}")
                        return@filter false
                    }
                    if (VersionUtils.versionsOrder(localVersionInfo.versionName, result.version) != ComparisonOrder.Ascending) {
                        return@filter false
                    }
                } else {
                    // 非正式版本，远程版本不低于本地版本即更新
                    if (VersionUtils.versionsOrder(localVersionInfo.versionName, result.version) == ComparisonOrder.Descending) {
                        return@filter false
                    }
                }
                true
            }
            .flatMap { versionInfo ->
                Timber.v("显示更新确认框")
                // The chain waits here for the user. Update emits the info; the cancel button,
                // back, or tapping outside ends the chain with an error.
                Maybe.create<VersionInfoResult> { emitter ->
                    val builder = AlertDialog.Builder(this)
                        .setTitle("有新版本${versionInfo.version}，是否更新？")
                        .setMessage(versionInfo.desc)
                        .setCancelable(true)
                    builder.setPositiveButton("更新") { dialog, _ ->
                        dialog.dismiss()
                        emitter.onSuccess(versionInfo)
                    }
                    builder.setNegativeButton("取消") { dialog, _ ->
                        dialog.dismiss()
                        emitter.onError(IllegalStateException("用户取消更新"))
                    }
                    builder.setOnCancelListener {
                        emitter.onError(IllegalStateException("用户关闭了更新对话框"))
                    }
                    builder.create().show()
                }
            }
            .flatMapSingle { versionInfo ->
                Timber.v("检查授权")
                // Storage permission is requested before downloading. A refusal ends the chain
                // with an error and no download starts.
                Single.create<VersionInfoResult> { emitter ->
                    rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe { granted ->
                        if (granted) { // Always true pre-M
                            Timber.v("已授权！")
                            emitter.onSuccess(versionInfo)
                        } else {
                            Timber.w("拒绝授权！")
                            emitter.onError(IllegalStateException("权限问题"))
                        }
                    }
                }
            }
            .flatMap { versionInfo ->
                Single.create<String> { emitter ->
                    val fileName = "scip-${versionInfo.version}-${versionInfo.md5}.apk"
                    Timber.v("开始下载 url:${versionInfo.url}")
                    // The directory is created first so the task has somewhere to write.
                    ScipPath.makeDirectory(ScipPath.getDownloadStorageDir())
                    DownloadTask.Builder(versionInfo.url, File(ScipPath.getDownloadStorageDir())).apply {
                        setFilename(fileName)
                        // Progress callbacks come at most once every 200 ms.
                        // setPassIfAlreadyCompleted(false) makes the task download again even when
                        // a completed file of this name exists.
                        setMinIntervalMillisCallbackProcess(200)
                        setPassIfAlreadyCompleted(false)
                    }
                        .build()
                        .enqueue(object : AdapterDownloadListener {
                            override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {
                                super.fetchProgress(task, blockIndex, increaseBytes)
                                val info = StatusUtil.getCurrentInfo(task)
                                if (info != null) {
                                    // totalMegabytes is the total size in MB, for example 10485760
                                    // bytes gives "10.00". The percentage uses integer division
                                    // and is guarded against a zero length, so 5242880 of 10485760
                                    // logs 50%.
                                    val totalMegabytes = String.format("%.2f", info.totalLength.toFloat() / 1024 / 1024)
                                    if (info.totalLength > 0) {
                                        Timber.v("process: ${totalMegabytes}MB ${info.totalOffset * 100 / info.totalLength}%")
                                    }
                                }
                            }

                            // Only COMPLETED yields the file path. Every other cause, such as an
                            // error or a cancel, fails the Single with the cause name and the
                            // underlying exception.
                            override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: java.lang.Exception?) {
                                super.taskEnd(task, cause, realCause)
                                when (cause) {
                                    EndCause.COMPLETED -> {
                                        emitter.onSuccess("${ScipPath.getDownloadStorageDir()}/${fileName}")
                                    }
                                    else -> {
                                        emitter.onError(IllegalStateException("${cause.name}, $realCause"))
                                    }
                                }
                            }

                            // This override and the ones after it only delegate to the adapter's
                            // defaults and add no behaviour.
                            override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {
                                super.connectEnd(task, blockIndex, responseCode, responseHeaderFields)
                            }

                            override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) {
                                super.downloadFromBeginning(task, info, cause)
                            }

                            override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {
                                super.connectStart(task, blockIndex, requestHeaderFields)
                            }

                            override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {
                                super.downloadFromBreakpoint(task, info)
                            }

                            override fun taskStart(task: DownloadTask) {
                                super.taskStart(task)

                            }

                            override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) {
                                super.fetchEnd(task, blockIndex, contentLength)
                            }

                            override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {
                                super.fetchStart(task, blockIndex, contentLength)
                            }

                            override fun connectTrialStart(task: DownloadTask, requestHeaderFields: MutableMap<String, MutableList<String>>) {
                                super.connectTrialStart(task, requestHeaderFields)
                            }

                            override fun connectTrialEnd(task: DownloadTask, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {
                                super.connectTrialEnd(task, responseCode, responseHeaderFields)
                            }
                        })
                }.observeOn(Schedulers.io())
                    .doOnSuccess { apkPath ->
                        val apkFile = File(apkPath)
                        // observeOn moved this check to the IO scheduler. On a mismatch the file
                        // is deleted and the exception ends the chain, so the install step is
                        // skipped.
                        if (!md5Matches(apkFile, versionInfo.md5)) {
                            apkFile.delete()
                            throw IllegalStateException("安装包校验失败")
                        }
                    }
            }
            .flatMapCompletable { apkPath ->
                Completable.fromCallable {
                    Timber.v("下载完成，开始安装:$apkPath")
                    // installApk returns Unit, so fromCallable completes as soon as the install
                    // intent has been sent, or nothing was sent because the file is missing.
                    installApk(this, apkPath)
                }
            }
            .subscribe({
                // Reached both after the installer was launched and when the filter found no
                // update.
                Timber.v("版本检查流程结束")
            }, {
                Timber.w(it)
            })
        // Added to the inherited compositeDisposable so the chain is disposed along with it.
        compositeDisposable.add(versionInfoDisposable)
    }

    /**
     * Streams the file through an MD5 digest in DEFAULT_BUFFER_SIZE chunks, so the APK is never
     * read whole into memory. It then builds a lowercase hex string and compares it with expected,
     * trimmed and ignoring case. Example: digest bytes 0x0a, 0xff give "0aff", which matches "
     * 0AFF ".
     */
    private fun md5Matches(file: File, expected: String): Boolean {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var read = input.read(buffer)
            // read returns -1 only at end of stream. Reading zero bytes just loops again.
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        return actual.equals(expected.trim(), ignoreCase = true)
    }


    /**
     * 安装apk文件
     */
    private fun installApk(context: Context, path: String) {
        // A missing file makes this method do nothing.
        val apkFile = File(path).takeIf { it.exists() }
        if (apkFile != null) {
            val intent = Intent(Intent.ACTION_VIEW)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This is only logged. Whether installs from unknown sources are allowed is not
                // checked before launching.
                Timber.v("下载完成，安装未知apk权限:${packageManager.canRequestPackageInstalls()}")
            }
            val uri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 注意7.0及以上系统本地文件 file:// URI是被禁止使用的，需要用 FileProvider 做转换
                    // The read grant lets the installer open the content URI. The authority must
                    // match a FileProvider declared as packageName plus ".fileprovider".
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apkFile)
                } else {
                    Uri.fromFile(apkFile)
                }
            intent.setDataAndType(uri,
                "application/vnd.android.package-archive")
            // NEW_TASK lets the intent start from any Context, not only an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
