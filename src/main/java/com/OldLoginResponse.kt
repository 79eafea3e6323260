/*
 * Models a login reply whose message and success flag are both non-null and required.
 */
package com

data class OldLoginResponse(val message: String, val success: Boolean)
