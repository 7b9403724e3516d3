/*
 * Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry here
 * serves: only what the app calls. request(permission) emits true at once when the permission is
 * granted; otherwise it asks the system on the activity, through a fragment without a view that
 * receives the answer, and emits the user's answer.
 */
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable

class RxPermissions(private val activity: FragmentActivity) {

    fun request(permission: String): Observable<Boolean> {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        return Observable.create { emitter ->
            fragment().ask(permission) { granted ->
                emitter.onNext(granted)
                emitter.onComplete()
            }
        }
    }

    private fun fragment(): PermissionsFragment {
        val manager = activity.supportFragmentManager
        return manager.findFragmentByTag(TAG) as PermissionsFragment?
            ?: PermissionsFragment().also { manager.beginTransaction().add(it, TAG).commitNow() }
    }

    class PermissionsFragment : Fragment() {
        private val pending = HashMap<Int, (Boolean) -> Unit>()
        private var lastRequestCode = 0

        fun ask(permission: String, answer: (Boolean) -> Unit) {
            val requestCode = ++lastRequestCode
            pending[requestCode] = answer
            requestPermissions(arrayOf(permission), requestCode)
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            pending.remove(requestCode)?.invoke(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}
