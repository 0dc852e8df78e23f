/*
 * Rx success consumer for a remote tag save that ignores the returned VkAudio.
 */
package air.stellio.player.Dialogs

import air.stellio.player.vk.api.model.VkAudio

import io.reactivex.functions.Consumer

internal object RemoteSaveSuccessConsumer : Consumer<VkAudio> {
    override fun accept(audio: VkAudio) = Unit
}
