/*
 * Handed to checkBindKey. When invoked, it restores the premium key first and then the theme keys,
 * both for the same bind key.
 */
package air.stellio.player

class RestoreKeysForBindAction(private val parent: RestoreBindKeysAction, private val bindKey: String) :
    () -> Unit {
    override fun invoke() = restoreKeysForBind()

    private fun restoreKeysForBind() {
        MainActivity.restorePremiumKey(parent.activity, bindKey)
        MainActivity.restoreThemeKeys(parent.activity, bindKey)
    }
}
