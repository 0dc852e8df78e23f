package air.stellio.player.vk.api.model

/**
 * A VK profile's sex flag: 1 is female, 2 is male, anything else is not given.
 */
enum class Sex {
    UNKNOWN, FEMALE, MALE;

    companion object {
        fun fromInt(flag: Int): Sex = when (flag) {
            1 -> FEMALE
            2 -> MALE
            else -> UNKNOWN
        }
    }
}
