/*
 * Reads the app's own version name from the package manager and returns an empty string when none
 * is set.
 */
package com.brararo.jewelry.utils

import android.content.Context

object CommonUtils {

    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
