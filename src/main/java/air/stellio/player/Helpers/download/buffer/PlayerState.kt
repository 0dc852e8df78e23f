/*
 * Marker type for the states a StateNotifier can send to listeners.
 */
package air.stellio.player.Helpers.download.buffer

interface PlayerState
