/*
 * Creates a single PlaylistDB for the application on first access.
 */
package air.stellio.player.Helpers

import air.stellio.player.App

val playlistDB: PlaylistDB by lazy {
    PlaylistDB(App.instance)
}
