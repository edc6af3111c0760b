/*
 * Runs work on BackgroundExecutor while holding only a weak reference to the caller's object, then
 * lets the task go back to that object on the main thread. The task receives a WeakRef and calls
 * runIfAlive or runOnMainThread, which return false once the object has been collected.
 */
package app.store

import android.app.Activity
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Future

private val defaultErrorHandler: (Throwable) -> Unit = { throwable -> throwable.printStackTrace() }

fun WeakRef.runIfAlive(f: (Activity) -> Unit): Boolean {
    // If the referent is not an Activity, the cast throws; inside runInBackground, onError
    // receives that exception.
    val activity = ref.get() as Activity? ?: return false
    if (activity.isFinishing) {
        return false
    }

    // Returns true once f is handed to the UI thread, which may be before f has run.
    activity.runOnUiThread {
        f(activity)
    }
    return true
}

fun runInBackground(ref: Any?, onError: ((Throwable) -> Unit)? = defaultErrorHandler, task: (WeakRef) -> Unit): Future<*> {
    val weakRef = WeakRef(WeakReference(ref))
    return BackgroundExecutor.submit {
        try {
            task(weakRef)
        } catch (t: Throwable) {
            // A null onError means errors are dropped without a trace.
            onError?.invoke(t)
        }
    }
}

fun WeakRef.runOnMainThread(f: (Any) -> Unit): Boolean {
    val obj = ref.get() ?: return false

    // On the main thread f runs right away; from any other thread it is posted through
    // MainHandler.
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(obj)
    } else {
        MainHandler.get().post { f(obj) }
    }
    return true
}
