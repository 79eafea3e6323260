/*
 * Exception with the fixed message "Use old login", carrying no other data.
 */
package com

class UseOldLoginException : Exception("Use old login")
