/*
 * Runs a cover lookup for one audio item off the calling thread and, when it yields a non-empty
 * cached image path, posts a reload-image message on the default EventBus; lookup errors are
 * dropped.
 */
@file:JvmName("CoverReloader")

package air.stellio.player.Fragments

import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Helpers.ImagePathData
import air.stellio.player.Tasks.CoverFetchTask
import air.stellio.player.Utils.Async

import android.annotation.SuppressLint

import io.reactivex.functions.Consumer

import org.greenrobot.eventbus.EventBus

fun reload(audio: AbsAudio) {
    reloadAsync(audio)
}

@SuppressLint("CheckResult")
private fun reloadAsync(audio: AbsAudio) {
    // The Disposable is discarded, which is why CheckResult is suppressed; both consumers are
    // shared singletons, so each call allocates only the task.
    Async.fromCallable(CoverFetchTask(audio))
            .subscribe(ReloadImageAction.instance, ErrorIgnorer.instance)
}

private class ReloadImageAction : Consumer<ImagePathData?> {
    override fun accept(imagePathData: ImagePathData?) {
        // A null result makes the !! throw inside this consumer, and an empty cached path posts
        // nothing.
        if (!imagePathData!!.imageCachedPath.isEmpty()) {
            EventBus.getDefault()
                    .post(MessageBundleBuilder("air.stellio.player.action.reload_image"))
        }
    }

    companion object {
        val instance = ReloadImageAction()
    }
}

private class ErrorIgnorer : Consumer<Throwable> {
    /**
     * Errors from the fetch are discarded, so a failed lookup sends no reload message.
     */
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
    }

    companion object {

        val instance = ErrorIgnorer()
    }
}
