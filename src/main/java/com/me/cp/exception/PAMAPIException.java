package com.me.cp.exception;

/**
 * Raised when the password manager cannot be reached or refuses a request
 */
public class PAMAPIException extends Exception {

    public PAMAPIException(String message) {
        super(message);
    }
}
