package air.stellio.player

import com.google.android.gms.tasks.OnFailureListener

class UpdateFirebaseConfigFailureListener(private val action: RefreshFirebaseConfigAction) : OnFailureListener {

    override fun onFailure(it: Exception) {
        action.refreshFirebaseConfig()
    }
}
