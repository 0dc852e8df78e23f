/*
 * Exception that wraps a nullable message and a nullable cause.
 */
package air.stellio.player.Activities

class CheckSiteException(msg: String?, e: Throwable?) :
        Exception(msg, e)
