/*
 * Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no registry here serves:
 * only what the app calls. The page calls WebViewJavascriptBridge.callHandler(name, data, callback);
 * the call reaches the handler registered under that name on the UI thread, and what the handler
 * passes to onCallBack comes back to the page's callback.
 */
package com.github.lzyzsd.jsbridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

fun interface CallBackFunction {
    fun onCallBack(data: String?)
}

fun interface BridgeHandler {
    fun handler(data: String?, function: CallBackFunction)
}

class BridgeWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    private val handlers = HashMap<String, BridgeHandler>()
    private val uiThread = Handler(Looper.getMainLooper())

    init {
        settings.javaScriptEnabled = true
        addJavascriptInterface(Native(), NATIVE)
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                evaluateJavascript(SCRIPT, null)
            }
        }
    }

    fun registerHandler(name: String, handler: BridgeHandler) {
        handlers[name] = handler
    }

    /** What the page's script calls, on a thread of the WebView's own. */
    private inner class Native {
        @JavascriptInterface
        fun callHandler(name: String, data: String?, callbackId: String) {
            uiThread.post {
                handlers[name]?.handler(data) { reply ->
                    uiThread.post {
                        evaluateJavascript("WebViewJavascriptBridge._reply(${JSONObject.quote(callbackId)}, ${JSONObject.quote(reply ?: "")})", null)
                    }
                }
            }
        }
    }

    private companion object {
        const val NATIVE = "WebViewJavascriptBridgeNative"
        const val SCRIPT = """(function () {
  if (window.WebViewJavascriptBridge) return;
  var callbacks = {}, next = 0;
  window.WebViewJavascriptBridge = {
    callHandler: function (name, data, callback) {
      var id = 'cb' + (++next);
      if (callback) callbacks[id] = callback;
      $NATIVE.callHandler(name, data == null ? '' : String(data), id);
    },
    _reply: function (id, data) {
      var callback = callbacks[id];
      delete callbacks[id];
      if (callback) callback(data);
    }
  };
  document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
})();"""
    }
}
