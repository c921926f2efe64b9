// Stand-in for the networking library's ANError, which no registry serves: why a request failed.
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
