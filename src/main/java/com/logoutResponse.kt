/*
 * Carries a logout reply as three strings, with data-class equality and copy.
 */
package com

data class logoutResponse(
    val success: String,
    val message: String,
    val siteurl:String
)
