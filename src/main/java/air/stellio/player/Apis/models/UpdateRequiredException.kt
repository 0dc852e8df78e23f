/*
 * An IOException subtype with no message or extra state.
 */
package air.stellio.player.Apis.models

import java.io.IOException

class UpdateRequiredException : IOException()
