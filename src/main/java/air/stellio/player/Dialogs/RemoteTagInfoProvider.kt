/*
 * Fetches remote tags for a VkAudio into the same nine-slot layout used for local tags. It fills
 * only artist, title and genre, and stores the raw result in tagsDialog.vkTagData.
 */
package air.stellio.player.Dialogs

import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.helpers.VkDB

internal class RemoteTagInfoProvider(private val tagsDialog: TagsDialog) :
    (VkAudio) -> Array<String?> {

    override fun invoke(audio: VkAudio) = getRemoteTagInfo(audio)

    fun getRemoteTagInfo(audio: VkAudio): Array<String?> {
        val out = arrayOfNulls<String>(9)
        for (i in out.indices) {
            out[i] = null
        }

        // When the database knows copies of this audio, only an own copy is used
        val audios = VkDB.instance.getAudiosByPath(audio)
        // If the database holds copies, the first own copy is used, or nothing is fetched; with no
        // database entry the audio itself is used only when it is own.
        val owned = if (audios != null) {
            audios.firstOrNull { it.isOwnAudio } ?: return out
        } else if (!audio.isOwnAudio) {
            return out
        } else {
            audio
        }

        // Slots are written inside the subscriber, so the returned array carries them only if
        // getAudioTags emits before subscribe returns.
        VkApi.getAudioTags(owned)
            .subscribe({
                if (it != null) {
                    tagsDialog.vkTagData = it
                    out[0] = tagsDialog.vkTagData!!.artist
                    out[1] = tagsDialog.vkTagData!!.title
                    out[3] = tagsDialog.vkTagData!!.genreName
                }
            }, RemoteTagErrorConsumer)

        return out
    }
}
