/*
 * Carries a server error text as its message, or "Invalid response" when that text is null.
 */
package com

class ResponseDataErrorException(errorJson: String?): Exception(errorJson?:"Invalid response")
