package com.galberio.nsio;

/**
 * Provides an opening exception specifically when the port in use is such.
 *
 * @file         PortOpenException.java
 */
public final class PortOpenException extends Exception {
    /**
     * The constructor is package-private, so only classes in this package can throw this
     * exception.
     */
    PortOpenException(final String error) {
        super(error);
    }
}
