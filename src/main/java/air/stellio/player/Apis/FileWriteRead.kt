/*
 * Keeps each value in a private internal-storage file named by the key; writing replaces the file,
 * and reading a missing key throws FileNotFoundException.
 */
package air.stellio.player.Apis

import air.stellio.player.App
import air.stellio.player.vk.api.readTextFileAndClose
import air.stellio.player.vk.api.writeTextFileAndClose
import android.content.Context

class FileWriteRead : WriteRead {
    override fun write(key: String, value: String) {
        App.instance.openFileOutput(key, Context.MODE_PRIVATE).writeTextFileAndClose(value)
    }

    override fun read(key: String): String {
        return App.instance.openFileInput(key).readTextFileAndClose()
    }
}
