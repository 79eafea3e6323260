/*
 * Exception that always carries the fixed message "Server error" and no cause.
 */
package com

class InternalServerErrorException : Exception("Server error")
