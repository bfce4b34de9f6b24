/*
 * The two orientations. The lowercase constant names make name() return portrait or landscape.
 */
package com.ixtalor.core.util;

public enum ActivityOrientation {
    portrait,
    landscape
}
