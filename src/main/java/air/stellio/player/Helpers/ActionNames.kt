package air.stellio.player.Helpers

/**
 * Broadcast actions that carry licence answers: LicenseChecker's answers come under
 * "<first part of the checked package>.stellio.player.lresponse", so there is one action for the
 * old key app (ru.*), the com.* packages and the skins (io.*).
 */
object ActionNames {
    fun allActions(): Array<String> = arrayOf(
            LicenseChecker.ruAction,
            LicenseChecker.comAction,
            "io.stellio.player.lresponse"
    )
}
