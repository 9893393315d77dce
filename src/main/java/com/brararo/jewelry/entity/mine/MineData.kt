/*
 * Profile data with an unread count and an Int authentication status; nickname and uploadAvatar
 * are vars so they can be edited locally.
 */
package com.brararo.jewelry.entity.mine

data class MineData(
    var nickname: String? = null,
    val avatar: String? = null,
    val mobile: String? = null,
    val openid: String? = null,
    val countUnread: String? = null,
    val authentication_status: Int? = null,
    /**
     * 新上传的头像，仅本地使用
     */
    var uploadAvatar: String? = null
)
