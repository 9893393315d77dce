@file:JvmName("LoginViewModelKt")

package com.brararo.jewelry.viewmodel

/**
 * Next-page codes for loginSuccessLiveData, picked in order by loginSuccess.
 */
const val JUMP_BIND_MOBILE = 1

const val JUMP_SET_PASSWORD = 2

const val JUMP_SET_INVITE = 3

const val JUMP_HOME = 4
