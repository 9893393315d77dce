// Stand-in for the Matisse picture picker (not served): picks images through the system picker and returns file paths.
package com.zhihu.matisse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.fragment.app.Fragment
import java.io.File

class Matisse private constructor(private val activity: Activity, private val fragment: Fragment?) {

    fun choose(mimeTypes: Set<MimeType>) = SelectionCreator(this, mimeTypes)

    internal fun start(intent: Intent, requestCode: Int) {
        appContext = activity.applicationContext
        if (fragment != null) fragment.startActivityForResult(intent, requestCode)
        else activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        private var appContext: Context? = null
        internal var maxSelectable = 1

        @JvmStatic
        fun from(activity: Activity) = Matisse(activity, null)

        @JvmStatic
        fun from(fragment: Fragment) = Matisse(fragment.requireActivity(), fragment)

        /** The picked images as file paths; content URIs are copied into the cache directory. */
        @JvmStatic
        fun obtainPathResult(data: Intent?): List<String>? {
            data ?: return null
            val uris = data.clipData?.let { clip -> (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri } }
                ?: listOfNotNull(data.data)
            // take(maxSelectable) drops picks beyond the limit set by the last forResult. Real
            // Matisse enforces the limit inside its own album screen, and its obtainPathResult
            // returns the path list that screen put into the result.
            return uris.take(maxSelectable).mapIndexedNotNullTo(ArrayList()) { i, uri -> toPath(uri, i) }
        }

        private fun toPath(uri: Uri, index: Int): String? {
            if (uri.scheme == null || uri.scheme == "file") return uri.path
            val context = appContext ?: return null
            val resolver = context.contentResolver
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri)) ?: "jpg"
            val dir = File(context.cacheDir, "matisse").apply { mkdirs() }
            val file = File(dir, "${System.currentTimeMillis()}_$index.$ext")
            val input = resolver.openInputStream(uri) ?: return null
            input.use { inp -> file.outputStream().use { inp.copyTo(it) } }
            return file.absolutePath
        }
    }
}
