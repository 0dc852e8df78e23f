package air.stellio.player.vk.api.exceptions

/**
 * The VK page answered as a signed-out user, so the account has to sign in again.
 */
class NeedAuthException : Exception("VK authorization is needed")
