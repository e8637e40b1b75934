/*
 * Holds one named license setting as a pair of strings, along with constants for the setting names
 * and license type values that LicenseData reads and writes. equals and hashCode compare both name
 * and value, with nulls allowed, so list lookups through contains match only when both fields are
 * equal.
 */
package com.norvanix.license;

/**
 * Pair of attribute and value
 */
public class LicenseParam {
    //license param labels
    public static final String TYPE_KEY = "type";
    /**
     * Key for the issue date in dd.MM.yyyy form; the template loader adds it with the current
     * date.
     */
    public static final String DATE_KEY = "date";
    public static final String SUPPORT_KEY = "support";
    public static final String UPDATES_KEY = "updates";
    public static final String LINES_KEY = "lines";
    public static final String DTMF_KEY = "dtmf";
    public static final String TRANSFER_KEY = "transfer";
    public static final String VIDEO_KEY = "video";
    public static final String CHAT_KEY = "chat";
    public static final String G729_KEY = "g729";
    public static final String CONNECTS_KEY = "connects";
    public static final String EXP_DATE_KEY = "expDate";
    //types of license
    public static final String SERVICE_TYPE = "service";
    public static final String SOLUTION_TYPE = "solution";
    public static final String DEVELOPER_TYPE = "developer";

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LicenseParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return "LicenseParam{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LicenseParam that = (LicenseParam) o;

        // Both fields must match, and two null names (or two null values) count as equal.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combined as 31 * hash(name) + hash(value), with 0 for null, so equal params always hash
        // alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
