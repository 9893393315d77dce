/*
 * Update record made of version_code, new_version, content and download_url, all optional.
 */
package com.brararo.jewelry.entity

data class Update(
    val version_code: String? = null,
    val new_version: String? = null,
    val content: String? = null,
    val download_url: String? = null
)
