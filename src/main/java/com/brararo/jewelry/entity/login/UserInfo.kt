/*
 * Login user data: token is fixed at construction, while mobile, openid and the setup flags are
 * mutable strings.
 */
package com.brararo.jewelry.entity.login

data class UserInfo(
    val token: String? = null,
    var mobile: String? = null,
    var openid: String? = null,
    var is_first_login_set_pass: String? = null,
    var is_need_set_pass: String? = null,
    var first_login_invite: String? = null
)
