package air.stellio.player.Utils

import com.google.firebase.crashlytics.FirebaseCrashlytics

// Records the throwable as a non-fatal report.
fun Throwable.reportOrPrint() {
    // Sends the throwable to Crashlytics only; nothing is written to the log here.
    FirebaseCrashlytics.getInstance().recordException(this)
}

// Does nothing in this build.
fun Throwable.printDebug() {
}
