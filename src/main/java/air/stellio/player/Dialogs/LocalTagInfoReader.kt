/*
 * Reads tag details for one local audio into a nine-slot array. The slots are 0 artist, 1 title, 2
 * album, 3 genre, 4 track number or first file-info value, 5 date or second file-info value, and 6
 * comment. Cue tracks take their text from a CueManager kept in tagsDialog.mapCueContent, and
 * other files from TagEncData after applyEncoding. As side effects it adds to running totals held
 * in Ref cells and a path list owned by the caller, so one reader can run over several audios and
 * sum their size and duration.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Datas.TagEncData
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudioCue
import air.stellio.player.Helpers.CueManager
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.MainActivity

import java.io.File

import kotlin.jvm.internal.Ref.FloatRef
import kotlin.jvm.internal.Ref.IntRef

internal class LocalTagInfoReader(
    private val tagsDialog: TagsDialog,
    private val audioPathList: MutableList<String>,
    private val totalFileSize: FloatRef,
    private val totalDuration: IntRef,
    private val bitrate: IntRef,
    private val sampleRate: IntRef
) : (AbsAudio) -> Array<String?> {

    override fun invoke(audio: AbsAudio) =
        getLocalTagInfo(audio)

    fun getLocalTagInfo(audio: AbsAudio): Array<String?> {
        val out = arrayOfNulls<String>(9)
        for (i in out.indices) {
            out[i] = null
        }

        // Without a file name no tags can be read, so all nine slots stay null.
        val fileName = audio.fileName ?: return out

        val fileInfo = MainActivity.nativeBridge.getFileInfo(fileName)
        if (audio is LocalAudioCue) {
            val cueFile = playlistDB.getCueFilePath(fileName, audio.trackNumber) ?: return out
            val cueFileName = audio.trackNumber
            var cueManager = tagsDialog.mapCueContent[fileName]
            if (cueManager == null) {
                cueManager = CueManager.create(cueFile)
            }
            if (cueManager == null) {
                return out
            }
            if (cueFile !in tagsDialog.mapCueContent) {
                tagsDialog.mapCueContent[cueFile] = cueManager
            }

            out[0] = cueManager.getTrackPerformer(cueFileName)
            out[1] = cueManager.getTrackTitle(cueFileName)
            out[2] = cueManager.getTitle()
            out[3] = cueManager.getTrackGenre(cueFileName)
            out[4] = cueFileName.toString()
            out[5] = cueManager.getTrackDate(cueFileName)
            out[6] = cueManager.getTrackComment(cueFileName)
        } else {
            val tagData: TagEncData = TagEncData.readTags(fileName)
            tagData.applyEncoding()

            out[0] = tagData.artist
            out[1] = tagData.title
            out[2] = tagData.album
            out[3] = tagData.genre
            out[4] = fileInfo[0].toString()
            out[5] = fileInfo[1].toString()
            out[6] = tagData.comment
        }

        val file = File(fileName)
        // Each path is counted once, so several cue tracks in one file add its size only once;
        // size is in KB, e.g. 2,097,152 bytes adds 2048.
        if (fileName !in audioPathList) {
            audioPathList.add(fileName)
            totalFileSize.element += file.length() / 1024f
        }

        // With a single audio in the dialog the file-info duration is used, otherwise each audio's
        // own length; bitrate and sample rate end up holding the last audio read.
        totalDuration.element += if (tagsDialog.audios.size == 1) fileInfo[2] else audio.length
        bitrate.element = fileInfo[3]
        sampleRate.element = fileInfo[4]

        // A title of the form "artist - title" is split into both fields
        if (out[1] != null) {
            val uu = out[1]!!
            // Splits at the first hyphen and overwrites any artist already read, e.g. "Foo - Bar"
            // gives artist "Foo" and title "Bar".
            uu.indexOf("-").takeIf { it != -1 }?.let {
                out[0] = uu.substring(0, it).trim()
                out[1] = uu.substring(it + 1, uu.length).trim()
            }
        }

        return out
    }
}
