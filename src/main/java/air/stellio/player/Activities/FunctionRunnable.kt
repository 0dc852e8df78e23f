package air.stellio.player.Activities

/**
 * Реализация [Runnable], которая просто вызывает переданную ей функцию в [run].
 *
 * @param onRunCallback функция которую необходимо вызвать в [run]
 */
internal class FunctionRunnable(private val onRunCallback: () -> Unit) : Runnable {

    override fun run() = onRunCallback()
}
