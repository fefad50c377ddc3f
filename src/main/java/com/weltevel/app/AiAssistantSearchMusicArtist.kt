package com.weltevel.app

import org.json.JSONArray

/**
 * The cast runs on every call, so an array that is not a JSONArray fails only when invoked.
 */
internal class AiAssistantSearchMusicArtist(private val array: Any) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence {
        // An out-of-range index returns optString's default instead of throwing.
        return (array as JSONArray).optString(index)
    }
}
