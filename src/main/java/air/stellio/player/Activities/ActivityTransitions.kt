package air.stellio.player.Activities

import air.stellio.player.App

/**
 * Screen-change animations are skipped while power saving is on with its "animations" option
 * off, the same rule MainActivity.isAnimationSuppressed follows.
 */
object ActivityTransitions {
    fun isDisabled(): Boolean =
            App.pref.getBoolean("powersaving", false) && !App.pref.getBoolean("poweranimations", true)
}
