/*
 * Seven result codes, NO_ERROR first, for how a connection ended.
 */
package com;

public enum ConnectionErrorCode {

    NO_ERROR, TIMED_OUT, WRONG_STATUS, UNKNOWN_ERROR, JSON_ERROR, AUTHENTICATION_ERROR, MUST_LOGIN

}
