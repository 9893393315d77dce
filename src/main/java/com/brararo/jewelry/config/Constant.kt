/*
 * Collects app-wide constants: the server base URL, third-party app IDs, the page size, intent
 * extra keys and a local asset page URL.
 */
package com.brararo.jewelry.config

import android.annotation.SuppressLint
import com.brararo.jewelry.app.Application
import com.brararo.jewelry.entity.CityData
import com.brararo.jewelry.utils.getCityData

@SuppressLint("SdCardPath")
object Constant {

    /**
     * Set once, when Constant is first used. A null city or a null or empty domain falls back to
     * the default host, so later changes to the stored city don't reach this value.
     */
    val baseUrl: String = if (Application.instance.getCityData()?.domain.isNullOrEmpty()) {
       "https://shop.example"
    } else {
       Application.instance.getCityData()?.domain!!
    }

    const val buglyAppId: String = "YOUR_BUGLY_APP_ID"

    const val wxAppId: String = "YOUR_WX_APP_ID"

    const val pageSize = 10

    const val EXTRA_KEY = "EXTRA_KEY"
    const val EXTRA_KEY_SECOND = "EXTRA_KEY_SECOND"
    const val EXTRA_KEY_THIRD = "EXTRA_KEY_THIRD"

    const val webUrl = "file:///android_asset/local/local.html"

}
