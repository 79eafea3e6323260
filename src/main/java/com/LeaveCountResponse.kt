/*
 * Response carrying one non-null integer count of leaves.
 */
package com

data class LeaveCountResponse(val count: Int)
