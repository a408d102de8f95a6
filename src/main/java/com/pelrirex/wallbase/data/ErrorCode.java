package com.pelrirex.wallbase.data;

/**
 * The error codes a loading task reports to its listener.
 */
public enum ErrorCode {
    /**
     * The loading succeeded.
     */
    NO_ERROR,
    /**
     * Any failure without a code of its own.
     */
    UNKNOWN,
    /**
     * The server answered 404 Not Found.
     */
    HTTP404,
    /**
     * The server answered 503 Service Unavailable.
     */
    HTTP503
}
