/*
 * Saves edited tags for a VkAudio. It builds a copy using slot 1 as title (falling back to the
 * current title) and passing slots 0 and 2 through, writes it via VkDB.updateAudio, then appends
 * it to audioList.
 */
package air.stellio.player.Dialogs

import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.helpers.VkDB

internal class TaggedAudioMapper(
    private val tagInfo: Array<String?>,
    private val audioList: MutableList<VkAudio>
) : (VkAudio) -> Unit {

    override fun invoke(audio: VkAudio) =
        saveTaggedAudio(audio)

    fun saveTaggedAudio(audio: VkAudio) {
        val taggedAudio = VkAudio(
            tagInfo[1] ?: audio.title, audio.ownerId, audio.audioId, tagInfo[0],
            audio.imageUrl,
            audio.duration.toInt(), audio.lyricsId, audio.oldUrl, audio.hash,
            audio.availableToPlay, audio.trackNumber, tagInfo[2]
        )
        VkDB.instance.updateAudio(taggedAudio)
        audioList += taggedAudio
    }
}
