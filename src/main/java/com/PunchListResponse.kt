/*
 * Top-level punch list payload whose data array holds punch record sections.
 */
package com

data class PunchListResponse(
    val data: List<PunchRecordSection>,
)
