/*
 * Loads any Glide model into an ImageView as a center-cropped, rounded-corner or circular image.
 */
package com.brararo.jewelry.utils

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners

fun ImageView.loadCropImage(model: Any?) {
    Glide.with(this).load(model).centerCrop().into(this)
}

/**
 * radius 单位 dp
 */
fun ImageView.loadRoundImage(model: Any?, radius: Int) {
    // The crop runs before the rounding, so the corners apply to the visible area. A radius of 4
    // becomes 4.px pixels.
    Glide.with(this).load(model).transform(CenterCrop(), RoundedCorners(radius.px)).into(this)
}

fun ImageView.loadCircleImage(model: Any?) {
    Glide.with(this).load(model).circleCrop().into(this)
}
