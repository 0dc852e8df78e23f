/*
 * True for null, empty or either of the two placeholder constants.
 */
package air.stellio.player.Utils

import air.stellio.player.Helpers.Constants

fun String?.isPlaceholder(): Boolean {
    return this == null || isEmpty() ||
            this == Constants.placeholder ||
            this == Constants.secondaryPlaceholder
}
