/*
 * Base for sources wrapping an AudioList: the description joins a pluralized track count and
 * short-formatted total duration with a dash; title, top image and track names come from
 * subclasses.
 */
package air.stellio.player.Datas

import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.formatDurationShort
import air.stellio.player.menu.AudioList
import io.reactivex.Observable

abstract class AudiosData<out T : AudioList<*>> (override val audios: T)
    : AudioSource<T> {

    fun getDescription(): String {
        return "${ResourcesHelper.getQuantityString(R.plurals.tracks, audios.size())} - ${formatDurationShort(audios.totalDuration)}"
    }

    fun getTopImageBackground() = R.attr.top_image_background_default

    abstract fun getTopImageResId(): Int

    abstract fun getTrackNames(): Observable<List<String>>

    abstract fun getTitle(): String
}
