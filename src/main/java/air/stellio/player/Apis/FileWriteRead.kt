package air.stellio.player.Apis

import air.stellio.player.App
import air.stellio.player.vk.api.readTextAndClose
import air.stellio.player.vk.api.writeTextAndClose
import android.content.Context

/**
 * Each key is a private file in app storage. Reading a key that was never written throws
 * FileNotFoundException.
 */
class FileWriteRead : WriteRead {
    override fun write(key: String, value: String) {
        App.get().openFileOutput(key, Context.MODE_PRIVATE).writeTextAndClose(value)
    }

    override fun read(key: String): String {
        return App.get().openFileInput(key).readTextAndClose()
    }
}
