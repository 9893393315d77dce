// Stand-in for the com.fungo banner library (not served): the page holder a banner creates per page.
package com.fungo.banner.holder

import android.content.Context
import android.view.View

interface BaseBannerHolder<T> {
    fun createView(context: Context): View

    fun onBindView(context: Context, position: Int, data: T)
}
