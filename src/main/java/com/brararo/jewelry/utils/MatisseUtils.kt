/*
 * Opens the Matisse picker for images only, with a maximum count set by the caller and optional
 * numbered selection. The chosen items come back to the activity under requestCode.
 */
package com.brararo.jewelry.utils

import android.app.Activity
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

object MatisseUtils {

    /**
     * 选择图片，结果在 onActivityResult 中用 Matisse.obtainPathResult 读取
     */
    fun selectPicture(activity: Activity, requestCode: Int, countable: Boolean, maxSelectable: Int) {
        Matisse.from(activity)
            .choose(MimeType.ofImage())
            .countable(countable)
            .maxSelectable(maxSelectable)
            .forResult(requestCode)
    }
}
