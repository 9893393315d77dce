/*
 * Downloads an image with the shared image client and saves it as a JPEG in the device gallery,
 * then emits the new gallery Uri. The work runs inside fromCallable, so it blocks whichever
 * scheduler the caller subscribes on, and any failure reaches onError.
 */
package com.brararo.jewelry.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.brararo.jewelry.net.HttpClient
import io.reactivex.rxjava3.core.Observable
import okhttp3.Request
import java.io.IOException

object ImageUtils {

    /**
     * 下载图片并存入相册，发出相册中的 Uri
     */
    fun savePicture(context: Context, url: String): Observable<Uri> = Observable.fromCallable {
        val bytes = HttpClient.imageClient.newCall(Request.Builder().url(url).build()).execute().use {
            // A non-success status becomes an IOException that carries the code, for example "HTTP
            // 404".
            if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
            it.body!!.bytes()
        }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        uri
    }
}
