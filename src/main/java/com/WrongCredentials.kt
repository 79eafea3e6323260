package com

/**
 * Thrown only for a 401 on a login request; its message reaches onResult in refillModels.
 */
class WrongCredentials : Exception("Please check your username and password")
