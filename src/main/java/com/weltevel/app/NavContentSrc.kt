/*
 * Extracts the src attribute from a match's first group of attribute text.
 */
package com.weltevel.app

import kotlin.text.MatchResult

internal object NavContentSrc : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String {
        return BookParser.attrOf(it.groupValues[1], "src")
    }
}
