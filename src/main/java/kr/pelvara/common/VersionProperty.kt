/*
 * Holds a version code, name and optional description, preserved by @Keep.
 */
package kr.pelvara.common

import androidx.annotation.Keep

@Keep
data class VersionProperty(
        val versionCode: Int,
        val versionName: String,
        val description: String?
)
