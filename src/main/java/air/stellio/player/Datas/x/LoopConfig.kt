/*
 * Immutable value holding a loop mode with position, count and limit integers.
 */
package air.stellio.player.Datas.x

import air.stellio.player.Datas.enums.Loop

class LoopConfig(
    val loop: Loop,
    val position: Int,
    val count: Int,
    val limit: Int
)
