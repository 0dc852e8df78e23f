/*
 * Builds the tag array for any audio. Local audios go through LocalTagInfoReader. A VkAudio always
 * asks RemoteTagInfoProvider and, when cached, merges that result into the local one. Slot 8 then
 * receives the cover URL.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.vk.api.model.VkAudio

import kotlin.jvm.internal.Ref.IntRef

internal class TagInfoMerger(
    private val remoteTagInfo: RemoteTagInfoProvider,
    private val localTagInfo: LocalTagInfoReader,
    private val totalDuration: IntRef
) : (AbsAudio) -> Array<String?> {

    override fun invoke(audio: AbsAudio) =
        mergeTagInfo(audio)

    fun mergeTagInfo(audio: AbsAudio): Array<String?> {
        var result = if (audio is VkAudio) {
            val remote = remoteTagInfo.getRemoteTagInfo(audio)
            // For a cached copy, remote artist, title and genre fill only the local slots that are
            // null or blank.
            if (audio.isInCache(false)) {
                val local = localTagInfo.getLocalTagInfo(audio)
                if (local[0].isNullOrBlank() && remote[0] != null) {
                    local[0] = remote[0]
                }
                if (local[1].isNullOrBlank() && remote[1] != null) {
                    local[1] = remote[1]
                }
                if (local[3].isNullOrBlank() && remote[3] != null) {
                    local[3] = remote[3]
                }
                local
            } else {
                // The local reader, which normally adds duration, is skipped here, so the length
                // is added directly.
                totalDuration.element += audio.length
                remote
            }
        } else {
            localTagInfo.getLocalTagInfo(audio)
        }
        result[8] = audio.getCoverUrlSync()
        return result
    }
}
