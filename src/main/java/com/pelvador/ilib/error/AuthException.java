package com.pelvador.ilib.error;

/**
 * Exception for server authentication
 *
 */
public class AuthException extends StatusException {
}
