/*
 * Keeps the selected city, the login token and the user info in the private app_data preferences.
 * Objects are stored as Gson JSON and read back by class, while the token is stored as a raw
 * string. Passing null to any setter deletes the entry.
 */
package com.brararo.jewelry.utils

import android.content.Context
import android.content.SharedPreferences
import com.brararo.jewelry.entity.CityData
import com.brararo.jewelry.entity.login.UserInfo
import com.google.gson.Gson

private const val KEY_CITY = "city_data"
private const val KEY_TOKEN = "token"
private const val KEY_USER = "user_info"

private val Context.preferences: SharedPreferences
    get() = getSharedPreferences("app_data", Context.MODE_PRIVATE)

/**
 * value 为 null 时删除 key
 */
private fun Context.save(key: String, value: Any?) = preferences.edit().apply {
    // Strings are stored as they are rather than JSON-quoted, which lets getToken read the token
    // directly with getString.
    if (value == null) remove(key) else putString(key, value as? String ?: Gson().toJson(value))
}.apply()

private fun <T> Context.read(key: String, clazz: Class<T>): T? =
    preferences.getString(key, null)?.let { Gson().fromJson(it, clazz) }

fun Context.getCityData() = read(KEY_CITY, CityData::class.java)

fun Context.setCityData(cityData: CityData?) = save(KEY_CITY, cityData)

fun Context.getToken(): String? = preferences.getString(KEY_TOKEN, null)

fun Context.setToken(token: String?) = save(KEY_TOKEN, token)

fun Context.getUserInfo() = read(KEY_USER, UserInfo::class.java)

fun Context.setUserInfo(userInfo: UserInfo?) = save(KEY_USER, userInfo)
