/*
 * Coordinates creating a playlist from a dialog. showDialog picks a VK or local creator from the
 * first track and wires dialog callbacks that check names and create the playlist. The resulting
 * state is pushed into a shared AsyncSubject. An activity later calls subscribeState to receive
 * that single result until it is destroyed, after which the subject and callbacks are cleared.
 * applyListener reattaches the stored callbacks to a recreated dialog.
 */
package air.stellio.player.Helpers

import air.stellio.player.AbsMainActivity
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Dialogs.NewPlaylistDialog
import air.stellio.player.Utils.io
import air.stellio.player.vk.api.model.VkAudio

import android.annotation.SuppressLint

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.AsyncSubject

@SuppressLint("CheckResult")
abstract class PlaylistCreator {
    /**
     * Passed to the dialog as plsCount.
     */
    open val priority = -1

    abstract fun createPlaylist(pls: String, audios: List<AbsAudio>): Observable<AbsState<*>>

    abstract fun checkPlaylistName(pls: String): Observable<Boolean>

    companion object {

        // Result of the playlist created from the last shown dialog, cleared once delivered
        @Volatile
        private var subject: AsyncSubject<AbsState<*>>? = null
        @Volatile
        private var listener: NewPlaylistDialog.PlaylistCallbacks? = null

        fun applyListener(dialog: NewPlaylistDialog) {
            if (listener != null)
                dialog.setCallbacks(listener!!)
        }

        fun subscribeState(activity: AbsMainActivity, listener: (AbsState<*>) -> Unit) {
            // A null subject means no result is pending, so nothing subscribes. AsyncSubject
            // replays its last value after completion, so a listener subscribing after creation
            // still gets the state once.
            subject?.io()?.bindUntilEvent(activity, Lifecycle.Event.ON_DESTROY)?.subscribe {
                listener(it)
                subject = null
                this.listener = null
            }
        }

        private fun createCreatorFor(audio: AbsAudio): PlaylistCreator = if (audio is VkAudio)
            VkPlaylistSource() else PlaylistRepository()

        fun showDialog(fragmentManager: FragmentManager, audioList: List<AbsAudio>) {
            // An empty list shows no dialog.
            val audio = audioList.getOrNull(0) ?: return
            val creator = createCreatorFor(audio)

            // Completing the previous subject ends any pending result before the new one replaces
            // it; completed without a value, it emits no state to its subscribers.
            subject?.onComplete()
            subject = AsyncSubject.create()

            val dialog =
                NewPlaylistDialog.newInstance(1, plsCount = creator.priority)
            listener = object : NewPlaylistDialog.PlaylistCallbacks {
                override fun checkNameExists(pls: String) =
                    creator.checkPlaylistName(pls)

                override fun createPlaylist(pls: String) {
                    creator.createPlaylist(pls, audioList).subscribe(StateForwarder.instance,
                        Consumer { AppLogger.logException("Error creation playlist: $pls", it) })
                }
            }
            dialog.setCallbacks(listener!!)
            dialog.showDialog(fragmentManager, "CreatePlaylistDialog")
        }

        class StateForwarder : Consumer<AbsState<*>> {
            override fun accept(t: AbsState<*>) {
                // onComplete must follow onNext, because AsyncSubject delivers nothing until it
                // completes.
                subject?.onNext(t)
                subject?.onComplete()
            }

            companion object {
                val instance = StateForwarder()
            }
        }
    }
}
