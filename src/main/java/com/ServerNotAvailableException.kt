/*
 * Signals that the server could not be reached, with a fixed message.
 */
package com

class ServerNotAvailableException: Exception("Unable to connect to your server")
