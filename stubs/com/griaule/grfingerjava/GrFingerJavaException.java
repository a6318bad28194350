// Stand-in for the fingerprint SDK (not the real one): the error its calls throw.
package com.griaule.grfingerjava;

public class GrFingerJavaException extends Exception {

    public GrFingerJavaException(Throwable cause) {
        super(cause);
    }
}
