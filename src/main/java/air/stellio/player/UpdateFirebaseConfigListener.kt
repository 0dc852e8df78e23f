package air.stellio.player

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class UpdateFirebaseConfigListener(private val action: RefreshFirebaseConfigAction) : OnCompleteListener<Boolean> {

    override fun onComplete(it: Task<Boolean>) {
        action.refreshFirebaseConfig()
    }
}
