/*
 * Checks the license key round trip. Keys made from each template verify only for the server id
 * they were made for, and they parse back into equal data and details. Encoding refuses a bad type
 * or date, and upgrade refuses a key, with a bit writer check at the end. SERVER_ID comes from the
 * running machine's hardware id, so keys are made afresh in each run.
 */
package com.norvanix.license;

import com.norvanix.license.codec.BitWriter;
import com.norvanix.license.exception.LicenseFormatException;
import com.norvanix.license.exception.LicenseUpgradeException;
import com.norvanix.license.exception.LicenseValueException;
import org.junit.Test;

import java.text.ParseException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LicenseDataTest {
    private static final String SERVER_ID = HardwareId.computeId();
    /**
     * The server id reversed, used as another server's id that a key must not verify for.
     */
    private static final String OTHER_ID = new StringBuilder(SERVER_ID).reverse().toString();

    @Test
    public void keyFromEveryTemplateIsVerifiedForItsServerOnly() throws Exception {
        String[] templates = {LicenseTemplateLoader.STARTER, LicenseTemplateLoader.UNLIMITED,
                LicenseTemplateLoader.UNLIMITED_VIDEO, LicenseTemplateLoader.DEVELOPER,
                LicenseTemplateLoader.SOLUTION_BASE, LicenseTemplateLoader.SOLUTION_FULL};
        for (String template : templates) {
            // Each of the six templates is turned into a key bound to SERVER_ID.
            String key = LicenseTemplateLoader.loadTemplate(template).createServerKey(SERVER_ID);
            assertTrue(template, LicenseData.verify(key, SERVER_ID));
            assertFalse(template, LicenseData.verify(key, OTHER_ID));
        }
    }

    @Test
    public void keyIsReadBackIntoEqualParamsAndDetails() throws Exception {
        LicenseData license = LicenseTemplateLoader.loadTemplate(LicenseTemplateLoader.SOLUTION_BASE);
        //one-digit day and month: read back zero padded as written
        license.setParam(LicenseParam.DATE_KEY, "05.01.2027");
        license.setParam(LicenseParam.EXP_DATE_KEY, "09.02.2028");
        // parse2 reads the key back; equality covers the params, and the details text below checks
        // their formatted output.
        LicenseData read = LicenseData.parse2(license.createServerKey(SERVER_ID));
        assertEquals(license, read);
        // The feature list ends in two spaces, and this template shows its lines as unlimited.
        assertEquals("\n============ Norvanix license =============\n"
                + "type: solution\ndate: 05.01.2027\nexpdate: 09.02.2028\n"
                + "features: dtmf transfer  \nlines: unlimited\n", read.toLicenseDetails().toString());
    }

    @Test
    public void upgradeOfPreviousVersionKeyIsRefused() throws Exception {
        String key = LicenseTemplateLoader.loadTemplate(LicenseTemplateLoader.UNLIMITED).createServerKey(SERVER_ID);
        try {
            // A key just created by createServerKey is expected to be refused for upgrade, with
            // the underlying failure kept as the cause.
            LicenseData.upgrade(key, SERVER_ID);
            fail("upgraded");
        } catch (LicenseUpgradeException e) {
            assertNotNull(e.getCause());
        }
    }

    @Test
    public void encodeRefusesUnknownTypeAndUnparsableDate() throws Exception {
        LicenseData license = LicenseTemplateLoader.loadTemplate(LicenseTemplateLoader.DEVELOPER);
        // An unknown type is refused with its value in the message.
        license.setParam(LicenseParam.TYPE_KEY, "gold");
        try {
            license.encode();
            fail("unknown type encoded");
        } catch (LicenseValueException e) {
            assertEquals("unknown type: gold", e.getMessage());
        }
        // The type is made valid again, so only the unparsable expiry date can fail the second
        // encode, which wraps the ParseException as its cause.
        license.setParam(LicenseParam.TYPE_KEY, LicenseParam.DEVELOPER_TYPE);
        license.setParam(LicenseParam.EXP_DATE_KEY, "never");
        try {
            license.encode();
            fail("bad date encoded");
        } catch (LicenseValueException e) {
            assertTrue(e.getCause() instanceof ParseException);
        }
    }

    @Test(expected = LicenseFormatException.class)
    public void generateParamsRefusesUnknownType() throws Exception {
        //21 bits of date, then type 7
        new LicenseData(new byte[]{0, 0, 7, 0, 0, 0, 0, 0, 0}).generateParams();
    }

    @Test
    public void bitsPastBufferEndAreDropped() {
        // One byte of room: 5 in three bits gives 101, only five ones of 0xFF fit after it, giving
        // 1011 1111 = 0xBF, and the last bit is dropped.
        BitWriter bw = new BitWriter(new byte[1]);
        bw.writeBits(5, 3);
        bw.writeBits(0xFF, 8);
        bw.writeBits(1, 1);
        assertArrayEquals(new byte[]{(byte) 0xBF}, bw.getBytes());
    }
}
