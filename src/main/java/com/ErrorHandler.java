/*
 * getInstance returns the static instance, which nothing in this class sets, so the result is
 * null.
 */
package com;

public class ErrorHandler {

    private static ErrorHandler instance = null;

    public static ErrorHandler getInstance() {
        return instance;
    }

}
