// Stand-in for the Matisse picture picker (not served): the pick's options, then the system picker's start.
package com.zhihu.matisse

import android.content.Intent

class SelectionCreator internal constructor(
    private val matisse: Matisse,
    private val mimeTypes: Set<MimeType>
) {
    private var maxSelectable = 1

    /** The system picker shows no selection numbers, so this changes nothing. */
    fun countable(countable: Boolean) = this

    fun maxSelectable(maxSelectable: Int) = apply { this.maxSelectable = maxSelectable }

    fun forResult(requestCode: Int) {
        Matisse.maxSelectable = maxSelectable
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.map { it.mimeTypeName }.toTypedArray())
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1)
        matisse.start(intent, requestCode)
    }
}
