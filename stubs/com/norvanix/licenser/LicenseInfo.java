/*
 * Stand-in for the previous version's licence library, which no registry serves.
 */
package com.norvanix.licenser;

import java.util.Date;

/**
 * A previous version's licence, as read from its key.
 */
public interface LicenseInfo {

    /**
     * @return one of the {@link LicenseType} names
     */
    String getType();

    /**
     * @return expiration date, or null if the licence does not expire
     */
    Date getExpDate();
}
