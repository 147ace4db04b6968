/*
 * Unix ownership and mode data for an entry; construction rejects permissions outside the twelve
 * mode bits, 0 to 4095.
 */
package com.alsazo.yukifb.model

data class UnixMetadata(
    val permissions: Int,
    val uid: Long,
    val gid: Long,
    val inode: Long? = null,
    val hardLinkCount: Long? = null,
    val deviceMajor: Long? = null,
    val deviceMinor: Long? = null
) {
    init {
        require(permissions in 0..0b111_111_111_111) {
            "permissions must contain only the low twelve Unix mode bits"
        }
    }
}
