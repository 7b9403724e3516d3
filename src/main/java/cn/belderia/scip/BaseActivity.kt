/*
 * Portrait-locked base activity that gives subclasses an RxPermissions helper, created in
 * onCreate, and a CompositeDisposable for their Rx subscriptions. The disposables are cleared when
 * the activity is destroyed.
 */
package cn.belderia.scip

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.CompositeDisposable

open class BaseActivity : AppCompatActivity() {

    protected lateinit var rxPermissions: RxPermissions
        private set

    protected val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        rxPermissions = RxPermissions(this)
    }


    override fun onDestroy() {
        super.onDestroy()
        // dispose() also cancels any subscription added to this container later, so nothing added
        // after onDestroy stays active.
        compositeDisposable.dispose()
    }

}
