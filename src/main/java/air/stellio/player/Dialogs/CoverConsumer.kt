/*
 * Loads each received cover path into the given image view at the given size through CoverUtils,
 * with a listener built from that view and its background.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Adapters.AbsAudiosAdapter
import air.stellio.player.Utils.CoverUtils

import com.facebook.drawee.view.SimpleDraweeView

import io.reactivex.functions.Consumer

internal class CoverConsumer(private val imageCover: SimpleDraweeView, private val size: Int)
    : Consumer<String> {

    override fun accept(coverPath: String) {
        CoverUtils.setCoverImage(coverPath, imageCover, size, null, AbsAudiosAdapter.createCoverListener(imageCover, imageCover
                .background))
    }
}
