/*
 * Keeps the app's five kinds of home-screen widget in step with the player by reacting to
 * PlayerListener events. A play or pause change only swaps the play button through partial
 * updates, and loop and shuffle changes swap just their own buttons. A track change rebuilds whole
 * views from each widget's settings, the track and optional art. While playback runs and a 4x2 or
 * 4x1_1 widget is placed, a background thread refreshes their progress roughly every 850 ms. That
 * thread is started and stopped under the instance lock and ends on its own when those widgets are
 * gone.
 */
package air.stellio.player.Helpers

import air.stellio.player.App
import air.stellio.player.Datas.WidgetPrefData
import air.stellio.player.Datas.enums.Loop
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.R
import air.stellio.player.Services.PlayerListener
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Widgets.AbstractProgressWidget
import air.stellio.player.Widgets.AbstractWidget
import air.stellio.player.Widgets.Widget3x1
import air.stellio.player.Widgets.Widget3x3
import air.stellio.player.Widgets.Widget4x1_1
import air.stellio.player.Widgets.Widget4x1_2
import air.stellio.player.Widgets.Widget4x2
import air.stellio.player.menu.LocalPlugin
import air.stellio.player.vk.api.model.VkAudio
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.RemoteViews

/**
 * pref supplies each widget's settings at construction, while resetWidgetPrefs later reloads them
 * from App.pref.
 */
class WidgetUpdater(pref: SharedPreferences, context: Context) : PlayerListener() {

    val appContext = context
    /**
     * Settings for one widget kind, keyed by the widget class's simple name; the progress thread
     * and the view builders read these objects.
     */
    private val widget4x1_1Pref = WidgetPrefData(pref, Widget4x1_1::class.java.simpleName)
    private val widget4x1_2Pref = WidgetPrefData(pref, Widget4x1_2::class.java.simpleName)
    private val widget4x2Pref = WidgetPrefData(pref, Widget4x2::class.java.simpleName)
    private val widget3x3Pref = WidgetPrefData(pref, Widget3x3::class.java.simpleName)
    private val widget3x1Pref = WidgetPrefData(pref, Widget3x1::class.java.simpleName)

    private val appWidgetManager = AppWidgetManager.getInstance(appContext)

    /**
     * The progress thread, or null; it is written under the instance lock, and the thread clears
     * it itself only while it is still the registered one.
     */
    private var updateThread: Thread? = null

    /**
     * Shows the paused state when the player is destroyed, and this call also stops the progress
     * thread.
     */
    override fun onDestroy() {
        updateWidgets(isPlaying = false)
    }

    /**
     * A player that is ready but not playing leaves the widgets as they are.
     */
    override fun onPlayerReady(isPlayerPlaying: Boolean) {
        if (isPlayerPlaying) {
            updateWidgets()
        }
    }

    /**
     * For each widget kind with placed instances, sends a partial update that sets only the play
     * button, so the rest of each widget keeps its content. isPlaying defaults to the service's
     * current flag. Afterwards the progress thread is started while playing and stopped otherwise.
     */
    fun updateWidgets(isPlaying: Boolean = PlayingService.isPlaying) {
        val widget4x2Ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, Widget4x2::class.java))
        val withWidget4x2 = widget4x2Ids.isNotEmpty()
        if (withWidget4x2) {
            val widget4x2 = RemoteViews(appContext.packageName, R.layout.widget_4x2)
            AbstractWidget.updatePlayButton(widget4x2, isPlaying)
            appWidgetManager.partiallyUpdateAppWidget(widget4x2Ids, widget4x2)
        }

        val widget4x1_1ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, Widget4x1_1::class.java))
        val withWidget4x1_1 = widget4x1_1ids.isNotEmpty()
        if (withWidget4x1_1) {
            val widget4x1_1 = RemoteViews(appContext.packageName, R.layout.widget_4x1_1)
            AbstractWidget.updatePlayButton(widget4x1_1, isPlaying)
            appWidgetManager.partiallyUpdateAppWidget(widget4x1_1ids, widget4x1_1)
        }
        val widget4x1_2ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, Widget4x1_2::class.java))

        val withWidget4x1_2 = widget4x1_2ids.isNotEmpty()
        if (withWidget4x1_2) {
            val widget4x1_2 = RemoteViews(appContext.packageName, R.layout.widget_4x1_2)
            AbstractWidget.updatePlayButton(widget4x1_2, isPlaying)
            appWidgetManager.partiallyUpdateAppWidget(widget4x1_2ids, widget4x1_2)
        }

        val widget3x1ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, Widget3x1::class.java))
        val withWidget3x1 = widget3x1ids.isNotEmpty()
        if (withWidget3x1) {
            val widget3x1 = RemoteViews(appContext.packageName, R.layout.widget_3x1)
            AbstractWidget.updatePlayButton(widget3x1, isPlaying)
            appWidgetManager.partiallyUpdateAppWidget(widget3x1ids, widget3x1)
        }

        val widget3x3ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, Widget3x3::class.java))
        val withWidget3x3 = widget3x3ids.isNotEmpty()
        if (withWidget3x3) {
            val widget3x3 = RemoteViews(appContext.packageName, R.layout.widget_3x3)
            AbstractWidget.updatePlayButton(widget3x3, isPlaying)
            appWidgetManager.partiallyUpdateAppWidget(widget3x3ids, widget3x3)
        }

        // Only the 4x1_1 and 4x2 widgets show progress, so the other three kinds alone never start
        // the thread.
        if (isPlaying) {
            if (withWidget4x1_1 || withWidget4x2) {
                startUpdateThread()
            }
        } else {
            stopUpdateThread()
        }
    }

    @Synchronized
    private fun startUpdateThread() {
        // Keeps at most one live thread, while a thread object that has already finished is
        // replaced by a new one.
        if (updateThread != null && updateThread!!.isAlive) {
            return
        }
        // Refreshes the progress of the widgets that show it until none of them is left
        updateThread = Thread(Runnable {
            while (true) {
                val appWidgetManager = appWidgetManager
                val appContext = appContext
                // Widget ids are read again on each pass, so widgets added or removed during
                // playback are noticed within one interval.
                val widget4x2ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, Widget4x2::class.java))
                val withWidget4x2 = widget4x2ids.isNotEmpty()
                if (withWidget4x2) {
                    val widget4x2 = RemoteViews(appContext.packageName, R.layout.widget_4x2)
                    AbstractProgressWidget.updateProgress(widget4x2, widget4x2Pref)
                    appWidgetManager.partiallyUpdateAppWidget(widget4x2ids, widget4x2)
                }

                val widget4x1_1ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, Widget4x1_1::class.java))
                val widget4x1_1 = widget4x1_1ids.isNotEmpty()
                if (widget4x1_1) {
                    val widget4x1_1 = RemoteViews(appContext.packageName, R.layout.widget_4x1_1)
                    AbstractProgressWidget.updateProgress(widget4x1_1, widget4x1_1Pref)
                    appWidgetManager.partiallyUpdateAppWidget(widget4x1_1ids, widget4x1_1)
                }
                // With neither progress widget placed, the loop exits; the field is cleared only
                // if it still points to this thread, so a newer thread registered after
                // stopUpdateThread is kept.
                if (!withWidget4x2 && !widget4x1_1) {
                    synchronized(this@WidgetUpdater) {
                        if (updateThread === Thread.currentThread()) {
                            updateThread = null
                        }
                    }
                    break
                }
                // The 850 ms sleep sets the refresh rate, and an interrupt from stopUpdateThread
                // ends the loop here, even one that arrived earlier in the pass, because sleep
                // throws when the flag is already set.
                try {
                    Thread.sleep(850)
                } catch (e: InterruptedException) {
                    break
                }
            }
        })
        updateThread!!.start()
    }

    /**
     * Re-reads one widget kind's settings from App.pref when the name matches; any other name
     * changes nothing.
     */
    fun resetWidgetPrefs(wname: String) {
        if (wname == Widget4x1_1.getWidgetName()) {
            widget4x1_1Pref.reload(App.pref)
        } else if (wname == Widget4x2.widgetName) {
            widget4x2Pref.reload(App.pref)
        } else if (wname == Widget4x1_2.getWidgetName()) {
            widget4x1_2Pref.reload(App.pref)
        } else if (wname == Widget3x1.getWidgetName()) {
            widget3x1Pref.reload(App.pref)
        } else if (wname == Widget3x3.getWidgetName()) {
            widget3x3Pref.reload(App.pref)
        }
    }

    /**
     * Partial update that resets only the shuffle button on every placed widget of one kind, and
     * does nothing if none is placed. layoutId must be the layout of widgetClass, because the
     * partial update is applied to the views already shown.
     */
    private fun refreshWidgetPlain(widgetClass: Class<out AbstractWidget>, layoutId: Int, appContext: Context) {
        val widget4x2Ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, widgetClass))
        val hasWidget4x2 = widget4x2Ids.isNotEmpty()
        if (hasWidget4x2) {
            val widget4x2 = RemoteViews(appContext.packageName, layoutId)
            AbstractWidget.updateShuffleButton(widget4x2)
            appWidgetManager.partiallyUpdateAppWidget(widget4x2Ids, widget4x2)
        }
    }

    /**
     * Builds full views for every placed widget kind from the track, its index, the count and the
     * art. A null audio is resolved from the queue or from preferences first. The start or stop
     * decision for the progress thread here reads PlayingService.isPlaying rather than taking a
     * parameter.
     */
    fun updateWidgetsWithTrack(audio: AbsAudio?, count: Int, index: Int, trackArt: Bitmap?) {
        var audio = audio
        if (audio == null) {
            audio = resolveAudio(index, count)
        }

        val widget4x2Ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, Widget4x2::class.java))
        val withWidget4x2 = widget4x2Ids.isNotEmpty()
        if (withWidget4x2) {
            // updateAppWidget replaces the whole layout, unlike the partial updates elsewhere, so
            // the built views have to be complete.
            val widget4x2 = Widget4x2.buildRemoteViews(appContext, widget4x2Pref, audio, index, count, trackArt)
            appWidgetManager.updateAppWidget(widget4x2Ids, widget4x2)
        }

        val widget4x1_1ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, Widget4x1_1::class.java))
        val widget4x1_1 = widget4x1_1ids.isNotEmpty()
        if (widget4x1_1) {
            val widget4x1_1 = Widget4x1_1.createViews(appContext, widget4x1_1Pref, audio, index, count, trackArt)
            appWidgetManager.updateAppWidget(widget4x1_1ids, widget4x1_1)
        }
        AppLogger.logDebug("widget: updateAppWidget " + widget4x1_1ids)

        val widget4x1_2ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, Widget4x1_2::class.java))
        val withWidget4x1_2 = widget4x1_2ids.isNotEmpty()
        if (withWidget4x1_2) {
            val widget4x1_2 = Widget4x1_2.createViews(appContext, widget4x1_2Pref, audio, index, count, trackArt)
            appWidgetManager.updateAppWidget(widget4x1_2ids, widget4x1_2)
        }

        val widget3x1ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, Widget3x1::class.java))
        val withWidget3x1 = widget3x1ids.isNotEmpty()
        if (withWidget3x1) {
            val widget3x1 = Widget3x1.createViews(appContext, widget3x1Pref, audio, index, count, trackArt)
            appWidgetManager.updateAppWidget(widget3x1ids, widget3x1)
        }

        val widget3x3ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, Widget3x3::class.java))
        val withWidget3x3 = widget3x3ids.isNotEmpty()
        if (withWidget3x3) {
            val widget3x3 = Widget3x3.createViews(appContext, widget3x3Pref, audio, index, count, trackArt)
            appWidgetManager.updateAppWidget(widget3x3ids, widget3x3)
        }

        if (PlayingService.isPlaying) {
            if (widget4x1_1 || withWidget4x2) {
                startUpdateThread()
            }
        } else {
            stopUpdateThread()
        }
    }

    /**
     * Interrupts the thread and forgets it; the thread may still finish its current pass before it
     * sees the interrupt.
     */
    @Synchronized
    private fun stopUpdateThread() {
        if (updateThread != null) {
            updateThread!!.interrupt()
            updateThread = null
        }
    }

    /**
     * Uses the play flag carried by the event rather than reading the service's flag.
     */
    override fun onPlayingChanged(play: Boolean, startPlay: AbsAudio?, shuffle: Boolean) {
        updateWidgets(isPlaying = play)
    }

    override fun onTrackStarted(track: AbsAudio, index: Int, loaded: Boolean, count: Int, trackArt: Bitmap?, url: String?, colors: ColorUtils.CoverColors?) {
        AppLogger.logDebug("onChangeTrack -> Widget")
        updateWidgetsWithTrack(track, count, index, trackArt)
    }

    override fun onTrackUpdated(localAudio: AbsAudio, position: Int, total: Int, loaded: Boolean, forCrossFade: Boolean, needPlay: Boolean) {
        // Updates marked for cross-fade leave the widgets unchanged, and the others rebuild them
        // without art.
        if (!forCrossFade) updateWidgetsWithTrack(localAudio, total, position, null)
    }

    /**
     * Resets the loop button on each widget kind, and each call does nothing for a kind that has
     * no placed widget.
     */
    override fun onLoopChanged(loop: Loop) {
        refreshWidgetState(Widget4x2::class.java, R.layout.widget_4x2, appContext)
        refreshWidgetState(Widget4x1_1::class.java, R.layout.widget_4x1_1, appContext)
        refreshWidgetState(Widget4x1_2::class.java, R.layout.widget_4x1_2, appContext)
        refreshWidgetState(Widget4x2::class.java, R.layout.widget_4x2, appContext)
        refreshWidgetState(Widget3x1::class.java, R.layout.widget_3x1, appContext)
        refreshWidgetState(Widget3x3::class.java, R.layout.widget_3x3, appContext)
    }

    /**
     * Resets the shuffle button on each widget kind in the same way.
     */
    override fun onShuffleChanged(shuffle: Boolean) {
        refreshWidgetPlain(Widget4x2::class.java, R.layout.widget_4x2, appContext)
        refreshWidgetPlain(Widget4x1_1::class.java, R.layout.widget_4x1_1, appContext)
        refreshWidgetPlain(Widget4x1_2::class.java, R.layout.widget_4x1_2, appContext)
        refreshWidgetPlain(Widget4x2::class.java, R.layout.widget_4x2, appContext)
        refreshWidgetPlain(Widget3x1::class.java, R.layout.widget_3x1, appContext)
        refreshWidgetPlain(Widget3x3::class.java, R.layout.widget_3x3, appContext)
    }

    /**
     * Widgets do not show buffering state, so this event is ignored.
     */
    override fun onBufferingUpdate(
            isBuffering: Boolean,
            position: Int,
            duration: Int,
            cachedMax: Int,
            cached: Int
    ) {
    }

    /**
     * An index at or past the count cannot come from the queue, so the last saved track is used
     * instead. For example, index 5 with count 5 reads preferences, while index 4 with count 5
     * takes queue item 4.
     */
    private fun resolveAudio(index: Int, count: Int) = if (index >= count) {
        readLastAudio(App.pref)
    } else {
        PlayingService.audios.getItem(index)
    }

    /**
     * Partial update that resets only the loop button on every placed widget of one kind.
     */
    private fun refreshWidgetState(widgetClass: Class<out AbstractWidget>, layoutId: Int, appContext: Context) {
        val widget4x2Ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, widgetClass))
        val hasWidget4x2 = widget4x2Ids.isNotEmpty()
        if (hasWidget4x2) {
            val widget4x2 = RemoteViews(appContext.packageName, layoutId)
            AbstractWidget.updateLoopButton(widget4x2)
            appWidgetManager.partiallyUpdateAppWidget(widget4x2Ids, widget4x2)
        }
    }

    /**
     * Reached statically from loadArt as well, so it depends only on the given preferences and the
     * active plugin id.
     */
    companion object LastAudioReader {

        // Rebuilds the last played track from the saved preferences
        fun readLastAudio(pref: SharedPreferences): AbsAudio {
            val lastAudioTitle = pref.getString("last_title", "<unknown>")
            val lastAudioBitrate = pref.getInt("last_track_bitrate", 0)
            val lastAudioArtist = pref.getString("last_artist", null)
            val lastAudioDuration = pref.getInt("last_track_total_time", 0)
            // The local plugin gets a LocalAudio with album, genre and track URL, while any other
            // plugin gets a VkAudio with only title, artist, duration and bitrate. Missing numbers
            // default to 0.
            return if (AbsState.getActivePluginId() == LocalPlugin.pluginId) {
                LocalAudio(
                        pref.getString("last_album", null),
                        lastAudioArtist,
                        lastAudioTitle!!,
                        pref.getString("last_track_url", "")!!,
                        0,
                        pref.getString("last_genre", null),
                        lastAudioDuration,
                        lastAudioBitrate
                )
            } else VkAudio(
                    title = lastAudioTitle!!,
                    artistTitle = lastAudioArtist,
                    duration = lastAudioDuration,
                    bitrate = lastAudioBitrate
            )
        }
    }
}
