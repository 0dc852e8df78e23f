/*
 * Pairs cover tag writers and scanners from the plugin manager by list index, so that the writer
 * and the scanner at one index never work at the same time. attachPluginController fills both
 * lists and must run before any other member, because both lists are lateinit. Writes wait for the
 * scanner at their index to go idle, and scans wait on the writer at theirs. An index with no
 * worker runs its action at once.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.menu.PluginManager
import io.marketing.dialogs.DialogUtils

class CoverImageTagManager {
    private lateinit var ciTagWriterList: List<CoverImageTagWriter>
    private lateinit var ciTagScannerList: List<CoverImageTagScanner>

    /**
     * An out-of-range index gives null, which callers treat as having no worker, so the action
     * runs immediately.
     */
    private fun findWriter(index: Int) = if (index < ciTagWriterList.size) ciTagWriterList[index] else null
    private fun findScanner(index: Int) = if (index < ciTagScannerList.size) ciTagScannerList[index] else null
    val hasPendingCovers: Boolean
        get() = ciTagWriterList.any { it.isBusy() } || ciTagScannerList.any { it.isPending }

    fun tryWriteSavedCoverIfNeed() {
        for (i in ciTagWriterList.indices) {
            val writer = findWriter(i) ?: continue
            val scanner = findScanner(i)
            // A writer whose index also has a scanner writes only once that scanner is idle;
            // without a scanner it writes now.
            if (scanner == null) writer.tryWriteAllCoverIfNeed()
            else scanner.setIdleAction { writer.tryWriteAllCoverIfNeed() }
        }
    }

    fun withWriter(index: Int, forceExecute: Boolean, action: () -> Unit) {
        val writer = findWriter(index)
        if (writer != null) {
            if (forceExecute) writer.runWhenIdle(action) else writer.setPendingAction(action)
        } else action.invoke()
    }

    fun attachPluginController(pluginController: PluginManager) {
        ciTagWriterList = pluginController.getTagWriters()
        ciTagScannerList = pluginController.getTagScanners()

        tryWriteSavedCoverIfNeed()

        // Scans start here only when DialogUtils reports ready for the stored preferences;
        // otherwise they wait for an explicit startScan.
        if (DialogUtils.isReadyToShow(App.pref))
            for (i in ciTagScannerList.indices)
                startScan(i)
    }

    fun tryWriteCoverList(writerType: Int, trackPathList: List<String>, imagePath: String?) {
        withScanner(writerType, false) {
            findWriter(writerType)?.writeCoverToTracks(trackPathList, imagePath)
        }
    }

    fun tryWriteCover(writerType: Int, trackPath: String, imagePath: String?) {
        withScanner(writerType, false) {
            findWriter(writerType)?.writeCoverToTrack(trackPath, imagePath)
        }
    }

    fun startScan(scannerType: Int, startNewScan: Boolean = false, fullScan: Boolean = false, checkTracksBeforeScan: Boolean = false, startOnMainThread: Boolean = false) {
        withWriter(scannerType, false) {
            findScanner(scannerType)?.start(startNewScan, fullScan, checkTracksBeforeScan, startOnMainThread)
        }
    }

    fun withScanner(index: Int, force: Boolean, action: () -> Unit) {
        val writer = findScanner(index)
        if (writer != null) {
            // With force, a running scan is cancelled before the action runs; without it, the scan
            // finishes first.
            if (force) writer.setFinishAction(action) else writer.setIdleAction(action)
        } else action.invoke()
    }

    fun doWhenAllCoverNotRead(forceStop: Boolean, action: () -> Unit) {
        // Each scanner hands over to the previous link of the chain, so the given action runs after all of them
        val list = mutableListOf(action)
        for (index in ciTagScannerList.indices) {
            list.add {
                // list[index] is read only when the lambda runs, when the list is complete. With
                // two scanners the list is [action, L1, L2]: L2 waits on scanner 1 and then runs
                // L1, which waits on scanner 0 and then runs action. With no scanners, action runs
                // at once.
                withScanner(index, forceStop, list[index])
            }
        }
        list.last().invoke()
    }

    fun stopScan(index: Int) {
        findScanner(index)?.cancel()
    }

    companion object
}
