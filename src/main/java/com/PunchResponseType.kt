/*
 * Tags whether an item is a section or a single punch record.
 */
package com

enum class PunchResponseType {
    SECTION, PUNCHRECORD
}
