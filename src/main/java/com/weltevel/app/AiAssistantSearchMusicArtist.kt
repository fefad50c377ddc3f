/*
 * Adapts a JSONArray into an index-to-text function, giving each element's string form.
 */
package com.weltevel.app

import org.json.JSONArray

internal class AiAssistantSearchMusicArtist(private val array: JSONArray) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence {
        return array.optString(index)
    }
}
