package air.stellio.player

internal class FirebaseConfigRefresher(private val activity: MainActivity): () -> Unit {

    override fun invoke() {
        refreshFirebaseConfig()
    }

    fun refreshFirebaseConfig() {
        // Pushes Unit into the subject before calling its no-argument a().
        activity.firebaseConfigSubject().a(Unit)
        activity.firebaseConfigSubject().a()
    }
}
