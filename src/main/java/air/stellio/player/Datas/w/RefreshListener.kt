/*
 * Extends the progress callbacks with hooks for results, license resolution, playback status,
 * refresh requests, queue position, queue end and cancellation, plus canRetry to answer whether a
 * retry is allowed.
 */
package air.stellio.player.Datas.w

import air.stellio.player.Datas.enums.ResolvedLicense

interface RefreshListener : ProgressListener {
    fun onResult(responseCode: Int, message: String?, withProgress: Boolean)
    fun onLicenseResolved(resolvedLicense: ResolvedLicense)

    fun onStatusChanged(isPlaying: Boolean?, isPrepared: Boolean?)
    /**
     * doAfter and statesForReset default to null, so callers may omit them.
     */
    fun onNeedToRefresh(isNext: Boolean, playbackAction: Boolean, doAfter: Int? = null,
                        statesForReset: ArrayList<Int>? = null)

    fun onPositionChanged(currentPosition: Int, relativePosition: Int)
    fun onQueueEnded()
    fun onCancelled()

    fun canRetry(): Boolean
}
