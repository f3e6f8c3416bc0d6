/* Stand-in for the server framework's PasswordException. */
package com.zoho.mickey.exception;

public class PasswordException extends Exception {

    public PasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
