/*
 * Extensions that copy keys between JSON objects and read numeric-string fields leniently, falling
 * back to zero or false.
 */
package com.syrorix.framework.ext

import android.text.TextUtils
import org.json.JSONObject

fun JSONObject.merge(m: JSONObject?) {
    // A null source leaves this object unchanged, and on duplicate keys the source's values
    // overwrite existing ones.
    m ?: return
    m.keys().forEach {
        this.put(it, m[it])
    }
}

inline fun JSONObject.optStringToInt(key: String): Int {
    val targetStr = this.optString(key, "0")
    // Non-digit text such as "-5" yields 0, and so does a digit string too large for Int.
    return if (TextUtils.isDigitsOnly(targetStr)) {
        targetStr.toIntOrNull() ?: 0
    } else {
        0
    }
}

inline fun JSONObject.optStringToLong(key: String): Long {
    val targetStr = this.optString(key, "0")
    return if (TextUtils.isDigitsOnly(targetStr)) {
        targetStr.toLongOrNull() ?: 0L
    } else {
        0L
    }
}

inline fun JSONObject.optStringToBoolean(key: String): Boolean {
    val targetStr = this.optString(key, "0")
    return if (TextUtils.isDigitsOnly(targetStr)) {
        // Only the exact string "1" is true, so "01" or "2" give false.
        targetStr == "1"
    } else {
        false
    }
}
