package air.stellio.player.Helpers

object UpgradeHelper {
    /**
     * True when an upgrade from oldVersion to newVersion passes through version, that is when the
     * step to version still has to run.
     */
    fun needsUpgrade(oldVersion: Int, newVersion: Int, version: Int): Boolean =
            oldVersion < version && version <= newVersion
}
