/*
 * When the task fails, refreshFirebaseConfig is still called and the exception is ignored. A
 * failure therefore leads to the same refresh as a completion.
 */
package air.stellio.player

import com.google.android.gms.tasks.OnFailureListener

internal class UpdateFirebaseConfigFailureListener(private val action: FirebaseConfigRefresher) : OnFailureListener {

    override fun onFailure(it: Exception) {
        action.refreshFirebaseConfig()
    }
}
