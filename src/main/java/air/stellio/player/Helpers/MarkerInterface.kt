/*
 * Declares no members, so implementing it only tags a type.
 */
package air.stellio.player.Helpers

interface MarkerInterface {
}
