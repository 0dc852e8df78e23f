/*
 * Marker interface with no members, implemented by JsBridge.
 */
package air.stellio.player.Utils

interface WebBridge
