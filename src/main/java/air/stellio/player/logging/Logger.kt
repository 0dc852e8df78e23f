/*
 * Declares a leveled logging contract where messages take a tag plus either extra attributes or a
 * throwable.
 */
package air.stellio.player.logging

interface Logger {
    fun error(tag: String, message: String, t: Throwable)
    fun error(tag: String, message: String, vararg attrs: Any)
    fun error(tag: String, t: Throwable)
    fun warn(tag: String, message: String, vararg attrs: Any)
    fun info(tag: String, message: String, vararg attrs: Any)
    fun debug(tag: String, message: String, vararg attrs: Any)
}
