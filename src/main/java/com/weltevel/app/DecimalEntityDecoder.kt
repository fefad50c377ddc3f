/*
 * Turns a decimal entity match's digits into that character; invalid or overflowing numbers yield
 * empty text.
 */
package com.weltevel.app

import kotlin.text.MatchResult

internal object DecimalEntityDecoder : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        return BookParser.runCatching {
            String(Character.toChars(m.groupValues[1].toInt()))
        }.getOrDefault("")
    }
}
