/*
 * Holds one phone file entry built from a JSON object, where a kind of "folder" marks a directory.
 */
package app.zenvavan.windows

import org.json.JSONObject

data class PhoneFile(
    val path: String,
    val name: String,
    val dir: String,
    val size: Long,
    val time: Long,
    val mime: String,
    val kind: String
) {
    val isFolder get() = kind == "folder"

    companion object {
        /**
         * Missing keys become empty strings or zero, but kind falls back to "other", so such
         * entries never count as folders.
         */
        fun from(json: JSONObject) = PhoneFile(
            json.optString("path"),
            json.optString("name"),
            json.optString("dir"),
            json.optLong("size"),
            json.optLong("time"),
            json.optString("mime"),
            json.optString("kind", "other")
        )
    }
}
