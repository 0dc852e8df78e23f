/*
 * Extension returning FileUtils.getCanonicalPathOrAbsolute for this file.
 */
package air.stellio.player.Utils

import java.io.File

fun File.getRealPath(): String =
    FileUtils.getCanonicalPathOrAbsolute(this)
