/*
 * String key-value storage for the network cache; read may return null.
 */
package air.stellio.player.Apis

interface WriteRead {
    fun write(key: String, value: String)
    fun read(key: String): String?
}
