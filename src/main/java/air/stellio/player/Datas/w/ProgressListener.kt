/*
 * Callback contract that receives integer progress updates and a completion signal.
 */
package air.stellio.player.Datas.w

interface ProgressListener {
    fun onProgress(progress: Int)
    fun onComplete()
}
