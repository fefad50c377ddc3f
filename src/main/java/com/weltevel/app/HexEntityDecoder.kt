/*
 * Parses a match's first group as hexadecimal into its character, or gives empty text if invalid.
 */
package com.weltevel.app

import kotlin.text.MatchResult

internal object HexEntityDecoder : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        return BookParser.runCatching {
            String(Character.toChars(m.groupValues[1].toInt(16)))
        }.getOrDefault("")
    }
}
