package com.galberio.nsio;

/**
 * Marker interface held by every Protocol instance.
 *
 */
public interface Marker {
}
