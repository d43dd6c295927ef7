package com.pelvador.ilib.googlefit;

/**
 * Marker interface; declares no members.
 */
public interface Marker {
}
