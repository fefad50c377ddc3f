/*
 * Declares an empty class with no members, state or behavior.
 */
package com.weltevel.app

class AiAssistantExternalSyntheticBackportWithForwarding0 {
}
