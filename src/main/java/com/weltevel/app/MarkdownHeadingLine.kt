/*
 * Replaces a heading match with its trimmed text on its own line.
 */
package com.weltevel.app

import kotlin.text.MatchResult

internal object MarkdownHeadingLine : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        return "\n" + m.groupValues[1].trim() + "\n"
    }
}
