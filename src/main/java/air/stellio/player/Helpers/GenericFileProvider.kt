/*
 * Subclasses FileProvider unchanged, giving the provider its own class name.
 */
package air.stellio.player.Helpers

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
