/*
 * Banner page holder that owns one center-cropped ImageView, returns it as the page view, and on
 * bind passes the banner's image URL to loadCropImage, leaving the view unchanged when image is
 * null.
 */
package com.brararo.jewelry.adapter.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.brararo.jewelry.entity.home.Banner
import com.brararo.jewelry.utils.loadCropImage
import com.fungo.banner.holder.BaseBannerHolder

class BannerHolder(context: Context) : BaseBannerHolder<Banner> {

    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    override fun createView(context: Context): View = imageView

    override fun onBindView(context: Context, position: Int, data: Banner) {
        data.image?.let { imageView.loadCropImage(it) }
    }
}
