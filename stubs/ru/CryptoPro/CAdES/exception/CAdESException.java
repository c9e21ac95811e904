/*
 * Checked exception that carries only a message and a cause.
 */
package ru.CryptoPro.CAdES.exception;

/**
 * Stand-in for the CAdES library's exception; the stand-in keeps no error codes.
 */
public class CAdESException extends Exception {
    public CAdESException(String message, Throwable cause, int errorCode) {
        super(message, cause);
    }
}
