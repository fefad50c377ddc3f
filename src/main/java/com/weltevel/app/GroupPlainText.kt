/*
 * Turns a match's first group into trimmed plain text by decoding entities, then stripping tags.
 */
package com.weltevel.app

import kotlin.text.MatchResult

internal object GroupPlainText : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String {
        return BookParser.stripTags(BookParser.decodeEntities(it.groupValues[1])).trim()
    }
}
