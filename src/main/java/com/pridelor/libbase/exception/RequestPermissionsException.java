package com.pridelor.libbase.exception;

/**
 * Wraps a failure of a permission request for the crash report.
 */
public class RequestPermissionsException extends RuntimeException {
    public RequestPermissionsException(String message) {
        super(message);
    }
}
