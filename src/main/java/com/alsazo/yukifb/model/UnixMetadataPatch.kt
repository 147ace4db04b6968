/*
 * Optional new permissions, uid and gid for an update; construction requires at least one of them
 * to be set, and any permissions to fit the twelve mode bits.
 */
package com.alsazo.yukifb.model

data class UnixMetadataPatch(
    val permissions: Int? = null,
    val uid: Long? = null,
    val gid: Long? = null
) {
    init {
        permissions?.let {
            require(it in 0..0b111_111_111_111) {
                "permissions must contain only the low twelve Unix mode bits"
            }
        }
        require(permissions != null || uid != null || gid != null) {
            "A metadata patch must change at least one value"
        }
    }
}
