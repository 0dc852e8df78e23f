package air.stellio.player

internal class FirebaseConfigRefresher(private val activity: MainActivity): () -> Unit {

    override fun invoke() {
        refreshFirebaseConfig()
    }

    fun refreshFirebaseConfig() {
        // Pushes Unit into the subject, then completes it.
        activity.firebaseConfigSubject().onNext(Unit)
        activity.firebaseConfigSubject().onComplete()
    }
}
