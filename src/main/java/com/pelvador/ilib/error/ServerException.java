package com.pelvador.ilib.error;

/**
 * Exception used for server error
 *
 */
public class ServerException extends StatusException {
}
