/*
 * Holds one app-wide Constants instance, built from App.instance on first access.
 */
package air.stellio.player.Helpers

import air.stellio.player.App

val component: Constants = Constants(App.instance)
