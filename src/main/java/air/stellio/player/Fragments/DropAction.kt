/*
 * Deferred queue move: when invoked, it asks the main activity to edit the queue by moving the
 * item at from to to.
 */
package air.stellio.player.Fragments

class DropAction(
    private val listEdit: QueueListEditListener,
    private val from: Int,
    private val to: Int
) : () -> Unit {
    override fun invoke() {
        moveAudios()
    }

    private fun moveAudios() {
        listEdit.fragment.mainActivity?.editQueue { audios ->
            audios.moveItem(from, to, true)
        }
    }
}
