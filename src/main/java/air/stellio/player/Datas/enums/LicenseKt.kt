/*
 * True for Unlocked or AllInclusive; null and Locked give false.
 */
package air.stellio.player.Datas.enums

fun ResolvedLicense?.isFullAccess() = this == ResolvedLicense.Unlocked || this == ResolvedLicense.AllInclusive
