/*
 * Stand-in for the Multisoft fiscal core SDK's ExceptionCallback: the core stores the error of a
 * refused call here, and Complete() throws it (once) to the caller.
 */
package com.multisoft.exceptionCallback;

public class ExceptionCallback {
    private String error;

    /** Called by the core when it refuses a call; the first error until Complete() is kept. */
    public void Fail(String message) {
        if (error == null) {
            error = message;
        }
    }

    public void Complete() throws Exception {
        String message = error;
        error = null;
        if (message != null) {
            throw new Exception(message);
        }
    }
}
