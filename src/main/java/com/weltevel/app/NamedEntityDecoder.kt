/*
 * Maps a named entity to its text by lowercase lookup, leaving unknown names exactly as matched.
 */
package com.weltevel.app

import java.util.Locale
import kotlin.text.MatchResult

internal class NamedEntityDecoder(private val named: Map<String, String>) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        return named[m.groupValues[1].lowercase(Locale.ROOT)] ?: m.value
    }
}
