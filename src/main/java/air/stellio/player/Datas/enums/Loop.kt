package air.stellio.player.Datas.enums

import air.stellio.player.Services.PlayingService
import air.stellio.player.menu.LocalPlugin
import air.stellio.player.menu.LocalSection

enum class Loop {
    No, List, Track, NextStop, NextList;

    // Steps to the next mode, wrapping back to the first one after [end]
    fun getNext(end: Loop): Loop {
        val oi = ordinal
        // Wraps to No once at or past end; e.g. end=Track: No→List→Track→No, and NextStop→No.
        var ni = if (oi >= end.ordinal) 0 else oi + 1
        val nl = valueAt(ni)
        return nl
    }

    val defaultNext
        get() = getNext(default)

    val isNextMode
        get() = this == Loop.NextStop || this == Loop.NextList

    val isActive get() = this != Loop.No

    companion object {
        val loopCount = 3

        /**
         * NextList only while a local section that has neighbouring lists (not all tracks, not a
         * playlist file) is playing; otherwise Track.
         */
        val default
            get() =
                if (isPlayingLoopable)
                    NextList
                else
                    Track

        val isPlayingLoopable
            get() = PlayingService.state.pluginId == LocalPlugin.pluginId &&
                        PlayingService.state.itemId != LocalSection.allTracks &&
                        PlayingService.state.itemId != LocalSection.plsFileInner

        /**
         * Throws for an index outside 0..4.
         */
        fun valueAt(index: Int): Loop = values()[index]
    }
}
