/*
 * Reports whether an operation's outcome is recoverable, with an optional throwable cause.
 */
package air.stellio.player.Datas.v

class OperationResult(val recoverable: Boolean, val cause: Throwable? = null)
