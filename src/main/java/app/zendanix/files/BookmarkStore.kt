package app.zendanix.files

import org.json.JSONArray
import org.json.JSONObject

/** The folder bookmarks as stored in settings: a JSON list of {kind, areaKey, path}. */
object BookmarkStore {
    /** The bookmarks in [json]; empty when there are none or the record can't be read. */
    fun deserialize(json: String?): List<RecentFolder> {
        if (json.isNullOrBlank()) return emptyList()
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            val kind = AreaKind.entries.firstOrNull { it.name == o.optString("kind") } ?: return@mapNotNull null
            val path = PathSafety.validatePath(o.optString("path")) ?: return@mapNotNull null
            RecentFolder(kind, o.optString("areaKey", "default"), path)
        }
    }

    fun serialize(folders: List<RecentFolder>): String {
        val array = JSONArray()
        folders.forEach {
            array.put(JSONObject().put("kind", it.kind.name).put("areaKey", it.areaKey).put("path", it.path.value))
        }
        return array.toString()
    }
}
