/*
 * Stand-in for the previous version's licence library, which no registry serves: its licence type names.
 */
package com.norvanix.licenser;

/**
 * Licence types of the previous version.
 */
public class LicenseType {
    /** unlimited lines with video */
    public static final String UNLIMITED_VIDEO = "unlimited-video";
    /** unlimited lines */
    public static final String UNLIMITED = "unlimited";
    /** a few lines */
    public static final String STARTER = "starter";
    /** for developers */
    public static final String DEVELOPER = "developer";
}
