/*
 * Response wrapper whose single data field accepts any value, including null.
 */
package com

data class EmptyResponse(val data: Any?)
