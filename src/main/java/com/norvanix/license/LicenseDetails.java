package com.norvanix.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents license properties that are important for an application user
 */
public class LicenseDetails {
    /**
     * license type name
     */
    private String type;
    /**
     * license issue date
     */
    private Date date;
    /**
     * license expiration date
     */
    private Date expDate;
    /**
     * if true then feature enabled
     */
    public boolean g729Enabled;
    /**
     * if true then feature enabled
     */
    public boolean dtmfEnabled;
    /**
     * if true then feature enabled
     */
    public boolean chatEnabled;
    /**
     * if true then feature enabled
     */
    public boolean videoEnabled;
    /**
     * if true then feature enabled
     */
    public boolean transferEnabled;
    /**
     * maximum number of lines
     */
    public int lineCount;

    public LicenseDetails(String type, Date date, Date expDate) {
        this.type = type;
        this.date = date;
        this.expDate = expDate;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n============ Norvanix license =============\n");
        sb.append("type: " + type + "\n");
        sb.append("date: " + new SimpleDateFormat(LicenseData.DATE_PATTERN).format(date) + "\n");
        try {
            //check if this is "unlimited" license
            Date unlimitedDate = new SimpleDateFormat(LicenseData.DATE_PATTERN).parse("01.01.2099");
            String expDateString = expDate.after(unlimitedDate) ? "unlimited" : new SimpleDateFormat(LicenseData.DATE_PATTERN).format(expDate);
            sb.append("expdate: " + expDateString + "\n");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        StringBuffer featuresStr = new StringBuffer();
        if (dtmfEnabled) {
            featuresStr.append("dtmf ");
        }
        if (chatEnabled) {
            featuresStr.append("chat ");
        }
        if (videoEnabled) {
            featuresStr.append("video ");
        }
        if (g729Enabled) {
            featuresStr.append("g729 ");
        }
        if (transferEnabled) {
            featuresStr.append("transfer ");
        }
        sb.append("features: " + featuresStr.toString() + " ");
        if (!LicenseParam.DEVELOPER_TYPE.equals(type)) {
            //more than 1000 lines means unlimited
            String linesNum = lineCount > 1000 ? "unlimited" : lineCount + "";
            sb.append("\nlines: " + linesNum + "\n");
        }
        if (LicenseParam.DEVELOPER_TYPE.equals(type)) {
            //developer license is shown with 10 connects
            sb.append("\nconnects: 10\n");
        }
        return sb.toString();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getExpDate() {
        return expDate;
    }

    public void setExpDate(Date expDate) {
        this.expDate = expDate;
    }
}
