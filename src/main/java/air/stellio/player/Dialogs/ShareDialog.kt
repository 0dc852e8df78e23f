/*
 * Shows a dialog that shares one track's audio file, its cover image or an "artist - title" text
 * line through the system share chooser. onViewCreated reads the track from the arguments and
 * resolves local URIs for the audio and the cover, hiding each option whose file can't be found. A
 * click routes to shareFile or shareWith, which builds an ACTION_SEND intent, opens the chooser
 * and dismisses the dialog. On API 24 and above, a FileUriExposedException for a file URI on a
 * restricted path starts request 1997 instead, and onActivityResult resolves the audio again and
 * retries.
 */
package air.stellio.player.Dialogs

import air.stellio.player.Datas.NeoFile
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Fragments.putArgs
import air.stellio.player.R
import air.stellio.player.Utils.printDebug
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.ToastManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.FileUriExposedException
import android.view.View

class ShareDialog : AbsThemedDialog(), View.OnClickListener {

    override val fixedWidth: Int get() =
        resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    override val layoutResId: Int get() = R.layout.dialog_share

    private lateinit var audio: AbsAudio

    private var audioUri: Uri? = null
    private var imageUri: Uri? = null

    fun shareAudio() {
        // audioUri is non-null here only because the audio row gets a click listener just when it
        // resolved.
        shareFile(audioUri!!, "audio", "mp3")
    }

    fun resolveFileUri(path: String?) = path?.let(Uri::parse)?.path?.let { filePath ->
        NeoFile.newInstance(filePath).takeIf(NeoFile::exists)?.getUri()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.linearAudio -> shareAudio()
            R.id.linearImage -> shareFile(imageUri!!, "image", "jpg")
            R.id.linearText -> shareWith({
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    audio.artist + " - " + audio.title + " #StellioPlayer"
                )
            })
        }
    }

    /**
     * The subtype comes from the file's extension, so "/a/song.flac" gives "audio/flac", and a
     * file with no extension gives "audio/mp3".
     */
    fun shareFile(uri: Uri, mimeType: String, fallbackExtension: String) = shareWith({
        FileUtils.getExtension(uri.path!!).let {
            this.type = "$mimeType/${it ?: fallbackExtension}" // type/subtype
        }
        putExtra(Intent.EXTRA_STREAM, uri)
    }) {
        // Returns true only when it has started the folder request, which stops shareWith from
        // showing its error toast.
        when {
            Build.VERSION.SDK_INT >= 24 && it is FileUriExposedException -> when {
                uri.scheme!!.startsWith("file") && NeoFile.isRestrictedPath(audio.fileName ?: "") -> {
                    // Ask for a folder, the result comes back in onActivityResult
                    FoldersChooserDialog.startActivityWriteSdcard(this, 1997)
                    true
                }
                else -> false
            }
            else -> false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Retries only when the request succeeded and a path could be read from the result.
        if (requestCode == 1997 && resultCode == Activity.RESULT_OK) {
            FoldersChooserDialog.getSdcardPathFromIntent(data)?.let {
                audioUri = resolveFileUri(audio.fileName)
                shareAudio()
            }
        }
    }

    fun shareWith(block: Intent.() -> Unit, extraHandler: ((e: Exception) -> Boolean)? = null) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            // This flag lets the receiving app read the content URI placed in EXTRA_STREAM.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            block()
        }

        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share)))
            // Dismisses only after the chooser has started, so the dialog stays open if that
            // fails.
            dismiss()
        } catch (e: Exception) {
            e.printDebug()
            if (extraHandler != null && extraHandler(e)) return
            ToastManager.showShortMessage(getString(R.string.error) + ": " + e.message)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws unless the arguments hold the "track" parcelable that newInstance puts there.
        audio = arguments!!.getParcelable("track")!!

        audioUri = resolveFileUri(audio.fileName)
        view.findViewById<View>(R.id.linearAudio).apply {
            if (audioUri != null) {
                setOnClickListener(this@ShareDialog)
            } else {
                visibility = View.GONE
            }
        }
        view.findViewById<View>(R.id.linearText).setOnClickListener(this@ShareDialog)
        // The cover URL is reduced to its path here and parsed again inside resolveFileUri. A null
        // URL gives a null imageUri, which hides the image row.
        imageUri = audio.getCoverUrlSync()?.let(Uri::parse)?.path.let(::resolveFileUri)
        if (imageUri != null) {
            view.findViewById<View>(R.id.linearImage).setOnClickListener(this@ShareDialog)
        } else {
            view.findViewById<View>(R.id.linearImage).visibility = View.GONE
        }
    }

    companion object {
        fun newInstance(audio: AbsAudio): ShareDialog = ShareDialog().putArgs {
            putParcelable("track", audio)
        }
    }
}
