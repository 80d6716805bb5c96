package com.prisalor.constants;

/**
 * The app's shared constants; the background classes use none of them.
 */
public interface AppConstants {
}
