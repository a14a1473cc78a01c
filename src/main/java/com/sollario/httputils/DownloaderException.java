/*
 * A checked exception carrying one ERROR kind, which also becomes its message, plus an optional
 * cause and HTTP status. The one-argument constructor leaves the cause null and the status 0.
 */
package com.sollario.httputils;

// A failed download, as handed to the retrievers' listeners.
public class DownloaderException extends Exception {

    public enum ERROR {
        BADDOWNLOAD_NOCACHE, NO_NETWORK_NOCACHE, IOEXCEPTION, EXCEPTION,
        REQUEST_BAD_REQUEST, REQUEST_404, REQUEST_TIMEOUT, REQUEST_OTHERHTTPCODE
    }

    private final ERROR error;
    /**
     * Stays 0 when no HTTP response caused the failure, as for the timeout and I/O cases in
     * PS_HttpUtils.get.
     */
    private final int httpCode;

    public DownloaderException(ERROR error) {
        this(error, null, 0);
    }

    public DownloaderException(ERROR error, Exception cause, int httpCode) {
        super(error.name(), cause);
        this.error = error;
        this.httpCode = httpCode;
    }

    public ERROR error() {
        return error;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
