/*
 * Calls refreshFirebaseConfig when the task completes, whatever the outcome. Neither the Boolean
 * result nor any failure of the task is inspected.
 */
package air.stellio.player

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class UpdateFirebaseConfigListener(private val action: FirebaseConfigRefresher) : OnCompleteListener<Boolean> {

    override fun onComplete(it: Task<Boolean>) {
        action.refreshFirebaseConfig()
    }
}
