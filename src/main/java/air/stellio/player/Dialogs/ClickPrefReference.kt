/*
 * Turns a genre click index into a call to dialog.selectGenre and returns that call's Boolean
 * result.
 */
package air.stellio.player.Dialogs

internal class ClickPrefReference(private val dialog: TagsDialog) : (Int) -> Boolean {
    override fun invoke(index: Int) =
        dialog.selectGenre(index)
}
