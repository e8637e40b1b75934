/*
 * Builds a LicenseData from a named properties resource, turning each property into a LicenseParam
 * and appending today's date as the issue date. The string constants name the templates;
 * LicenseData.upgrade picks four of them.
 */
package com.norvanix.license;

import com.norvanix.license.exception.LicenseException;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Loads license template with pre-filled parameters
 */
public class LicenseTemplateLoader {
    public static final String STARTER = "starter";
    public static final String UNLIMITED = "unlimited";
    public static final String UNLIMITED_VIDEO = "unlimited-video";
    public static final String DEVELOPER = "developer";
    public static final String SOLUTION_BASE = "solution-base";
    public static final String SOLUTION_FULL = "solution-full";

    public static LicenseData loadTemplate(String name) throws LicenseException {
        List<LicenseParam> params = new ArrayList<LicenseParam>();
        Properties props = null;
        try {
            // The path is relative, so "starter" resolves to
            // com/norvanix/license/templates/starter.properties.
            InputStream is = LicenseTemplateLoader.class.getResourceAsStream("templates/" + name + ".properties");
            props = new Properties();
            props.load(is);
        } catch (IOException e) {
            throw new LicenseException("Can not parse license template", e);
        }
        //parse template file (each line as Attribute = Value pair)
        for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
            String attribute = (String) e.nextElement();
            String value = (String) props.getProperty(attribute);
            params.add(new LicenseParam(attribute, value));
        }
        //add creation date to license
        Date date = new Date();
        params.add(new LicenseParam(LicenseParam.DATE_KEY, new SimpleDateFormat(LicenseData.DATE_PATTERN).format(date)));
        return new LicenseData(params);
    }
}
