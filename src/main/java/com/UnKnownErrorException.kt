/*
 * Signals an unclassified failure through a fixed message and no other data.
 */
package com

class UnKnownErrorException: Exception("Unknown error occurred")
