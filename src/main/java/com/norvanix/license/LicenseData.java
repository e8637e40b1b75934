package com.norvanix.license;

import com.norvanix.license.codec.BitReader;
import com.norvanix.license.codec.BitWriter;
import com.norvanix.license.codec.HexUtils;
import com.norvanix.license.exception.LicenseFormatException;
import com.norvanix.license.exception.LicenseUpgradeException;
import com.norvanix.license.exception.LicenseValueException;
import com.norvanix.license.exception.UnknownLicenseTypeException;
import com.norvanix.licenser.LicenseDecoder;
import com.norvanix.licenser.LicenseInfo;
import com.norvanix.licenser.digest.ServerIdChecker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Set of parameters which determines app functionality.
 * Params can be encoded to a byte array and decoded back.
 */
public class LicenseData {
    //date pattern for date param
    public static final String DATE_PATTERN = "dd.MM.yyyy";
    //unlimited license expiration date
    public static final String UNLIMITED_DATE = "28.10.3000";
    //license parameters
    private List<LicenseParam> params;
    //License byte presentation
    private byte[] data;

    public LicenseData(byte[] data) {
        this.data = data;
    }

    public LicenseData(List<LicenseParam> params) {
        this.params = params;
    }

    public byte[] getData() {
        return data;
    }

    public List<LicenseParam> getParams() {
        return params;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setParams(List<LicenseParam> params) {
        this.params = params;
    }

    public String getParam(String attribute) {
        for (LicenseParam param : params) {
            if (param.getName().equals(attribute)) {
                return param.getValue();
            }
        }
        return null;
    }

    public boolean setParam(String key, String value) {
        for (LicenseParam param : params) {
            if (param.getName().equals(key)) {
                param.setValue(value);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        List<LicenseParam> otherParams = ((LicenseData)obj).getParams();
        if(!containsAll(otherParams, this.params)){
            return false;
        }
        if(!containsAll(this.params, otherParams)){
            return false;
        }
        return true;
    }

    private boolean containsAll(List<LicenseParam> outter, List<LicenseParam> inner){
        for(LicenseParam param: inner){
            if(!outter.contains(param)){
                return false;
            }
        }
        return true;
    }

    /**
     * Parses license byte array into params.
     * @throws LicenseFormatException if license type is unknown
     */
    public void generateParams() throws LicenseFormatException {
        //generate parameters
        List<LicenseParam> params = new ArrayList<LicenseParam>();
        //wrap data with bit reader
        BitReader br = new BitReader(data);
        //read contract date
        String date = readDate(br);
        //read licene type
        String type = null;
        int curType = br.readBits(3);
        if (curType==0) {
            type = LicenseParam.DEVELOPER_TYPE;
        } else if (curType==1) {
            type = LicenseParam.SOLUTION_TYPE;
        } else if (curType==2) {
            type = LicenseParam.SERVICE_TYPE;
        } else {
            throw new LicenseFormatException();
        }
        //read other params
        //read support period in months
        int support = br.readBits(5);
        //read updates period in months
        int updates = br.readBits(5);
        //read total lines count
        int lines = br.readBits(10);
        //read dtmf support flag
        int dtmf = br.readBits(1);
        //read video support flag
        int video = br.readBits(1);
        //read transfer support flag
        int transfer = br.readBits(1);
        //read g729 support flag
        int g729 = br.readBits(1);
        //read chat support flag
        int chat = br.readBits(1);
        //read license expiration date
        String expDate = readDate(br);
        //get params from data
        params.add(new LicenseParam(LicenseParam.DATE_KEY, date));
        params.add(new LicenseParam(LicenseParam.TYPE_KEY, type));
        params.add(new LicenseParam(LicenseParam.SUPPORT_KEY, support+""));
        params.add(new LicenseParam(LicenseParam.UPDATES_KEY, updates+""));
        params.add(new LicenseParam(LicenseParam.LINES_KEY, lines+""));
        params.add(new LicenseParam(LicenseParam.DTMF_KEY, dtmf+""));
        params.add(new LicenseParam(LicenseParam.VIDEO_KEY, video+""));
        params.add(new LicenseParam(LicenseParam.TRANSFER_KEY, transfer+""));
        params.add(new LicenseParam(LicenseParam.G729_KEY, g729 + ""));
        params.add(new LicenseParam(LicenseParam.CHAT_KEY, chat + ""));
        params.add(new LicenseParam(LicenseParam.EXP_DATE_KEY, expDate));
        this.params = params;
    }

    /**
     * Converts params to license byte array
     */
    public void encode() throws LicenseValueException {
        //bitwriter with byte buffer 21 bytes long
        BitWriter bw = new BitWriter(new byte[21]);
        //write contract date
        writeDate(bw, getParam(LicenseParam.DATE_KEY));
        //write license type
        String type = getParam(LicenseParam.TYPE_KEY);
        if (LicenseParam.DEVELOPER_TYPE.equals(type)) {
            bw.writeBits(0, 3);
        } else if (LicenseParam.SOLUTION_TYPE.equals(type)) {
            bw.writeBits(1, 3);
        } else if (LicenseParam.SERVICE_TYPE.equals(type)) {
            bw.writeBits(2, 3);
        } else {
            throw new LicenseValueException("unknown type: " + type);
        }
        //write support period
        bw.writeBits(Integer.parseInt(getParam(LicenseParam.SUPPORT_KEY)), 5);
        //write updates period
        bw.writeBits(Integer.parseInt(getParam(LicenseParam.UPDATES_KEY)), 5);
        //write lines count
        bw.writeBits(Integer.parseInt(getParam(LicenseParam.LINES_KEY)), 10);
        //write dtmf support flag
        bw.writeBits(Integer.parseInt(getParam(LicenseParam.DTMF_KEY)), 1);
        //write video support flag
        bw.writeBits(Integer.parseInt(getParam(LicenseParam.VIDEO_KEY)), 1);
        //write transfer support flag
        bw.writeBits(Integer.parseInt(getParam(LicenseParam.TRANSFER_KEY)), 1);
        //write g729 support flag
        bw.writeBits(Integer.parseInt(getParam(LicenseParam.G729_KEY)), 1);
        //write chat support flag
        bw.writeBits(Integer.parseInt(getParam(LicenseParam.CHAT_KEY)), 1);
        //write expiration date
        writeDate(bw, getParam(LicenseParam.EXP_DATE_KEY));
        //fill remaining buffer space with random values
        for (int i=0;i<14;i++) {
            bw.writeBits(new Random().nextInt(255),8);
        }
        //get result bytes
        this.data = bw.getBytes();
    }

    private static void writeDate(BitWriter bw, String dString) throws LicenseValueException {
        SimpleDateFormat sdf = new SimpleDateFormat(LicenseData.DATE_PATTERN);
        try {
            Date date = sdf.parse(dString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            //get day
            bw.writeBits(cal.get(Calendar.DAY_OF_MONTH), 5);
            //get month
            bw.writeBits(cal.get(Calendar.MONTH) + 1, 4);
            //get year
            bw.writeBits(cal.get(Calendar.YEAR), 12);
        } catch (ParseException e) {
            throw new LicenseValueException("Can not parse date: " + dString, e);
        }

    }

    private static String readDate(BitReader br) {
        int day = br.readBits(5);
        int month = br.readBits(4);
        int year = br.readBits(12);
        return String.format("%02d.%02d.%04d", day, month, year);
    }

    /**
     * Creates serverKey, which represents license data and is tied to the given server id
     * @param serverId server id to tie the key to
     * @return server key
     * @throws LicenseValueException if license params can not be encoded
     */
    public String createServerKey(String serverId) throws LicenseValueException {
        System.out.println("serverId: " + serverId);
        //if license data is absent, encode params
        if (this.data == null) {
            encode();
        }
        //reverse server id and substitute chars
        StringBuffer sb = new StringBuffer(serverId);
        String changedServerId = substituteChars(sb.reverse().toString());
        System.out.println("changedServerId: " + changedServerId);
        //select random byte as data offset in key
        byte offset = (byte)new Random().nextInt(32);
        //get hex representation of data and its length
        String hexValue = HexUtils.toHex(data);
        byte size = (byte) hexValue.length();
        String hexSize = HexUtils.toHex(new byte[]{(byte)size});
        System.out.println("hexSize: " + hexSize + " " + hexValue.length());
        //get hex representation of offset
        String hexOffset = HexUtils.toHex(new byte[]{offset});
        System.out.println(hexOffset + " " + hexSize + " ");
        //feed server id to the checker, the result is not used
        ServerIdChecker checker = new ServerIdChecker();
        checker.update(serverId);
        String uuid = UUID.randomUUID().toString().toUpperCase();
        String serverKey = uuid + hexOffset + hexSize  + changedServerId.substring(0, offset) + hexValue + changedServerId.substring(offset);
        return stripNonAlphanumeric(serverKey);
    }

    //remove all non-alphanumeric characters
    private String stripNonAlphanumeric(String serverKey) {
        StringBuffer result = new StringBuffer();
        for(int i=0;i<serverKey.length();i++){
            char c = serverKey.charAt(i);
            if(Character.isLetterOrDigit(c)){
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Keeps only chars at even positions and substitutes A-E and 0-9 chars with other hex chars.
     * All other chars are dropped.
     */
    private static String substituteChars(String src) {
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<src.length();i++) {
            if (i%2!=0) {
                continue;
            }
            char c = src.charAt(i);
            if (c=='A') {
                sb.append('E');
            } else if (c=='B') {
                sb.append('F');
            } else if (c=='C') {
                sb.append('A');
            } else if (c=='D') {
                sb.append('B');
            } else if (c=='E') {
                sb.append('C');
            }
            else if (c=='0') {
                sb.append('8');
            } else if (c=='1') {
                sb.append('9');
            } else if (c=='2') {
                sb.append('0');
            } else if (c=='3') {
                sb.append('1');
            } else if (c=='4') {
                sb.append('2');
            } else if (c=='5') {
                sb.append('3');
            } else if (c=='6') {
                sb.append('4');
            } else if (c=='7') {
                sb.append('5');
            } else if (c=='8') {
                sb.append('6');
            } else if (c=='9') {
                sb.append('7');
            }
        }
        return sb.toString();
    }

    /**
     * Verifies if serverKey is tied to provided server id
     * @param serverKey server key to check
     * @param serverId server id to check against
     * @return true if the key is tied to the server id
     */
    public static boolean verify(String serverKey, String serverId) {
        //ignore uuid part
        String noUuidKey = serverKey.substring(32);
        //get offset
        byte offsetByte = HexUtils.fromHex(noUuidKey.substring(0,2))[0];
        //get size
        byte sizeByte = HexUtils.fromHex(noUuidKey.substring(2,4))[0];
        noUuidKey = noUuidKey.substring(4);
        //get second part and concatenate with first one, skip data
        String encodedServerId = noUuidKey.substring(0,offsetByte) + noUuidKey.substring(offsetByte+sizeByte);
        //reverse serverId and change chars
        String expectedServerId = substituteChars(new StringBuffer(serverId).reverse().toString());
        if (expectedServerId.equals(encodedServerId)) {
            return true;
        }
        return false;
    }

    /**
     * Parses serverKey to LicenseData.
     * @throws LicenseFormatException if license type is unknown
     */
    public static LicenseData parse2(String serverKey) throws LicenseFormatException {
        //ignore uuid part
        String noUuidKey = serverKey.substring(32);
        //get offset
        String offsetHex = noUuidKey.substring(0,2);
        byte offsetByte = HexUtils.fromHex(offsetHex)[0];
        System.out.println("offset: " + offsetByte + " " + offsetHex);
        //get size
        String sizeHex = noUuidKey.substring(2,4);
        byte sizeByte = HexUtils.fromHex(sizeHex)[0];
        System.out.println("size: " + sizeByte + " " + sizeHex);
        noUuidKey = noUuidKey.substring(4);
        //get data
        byte[] data = HexUtils.fromHex(noUuidKey.substring(offsetByte, offsetByte+sizeByte));
        LicenseData ld = new LicenseData(data);
        //generate params
        ld.generateParams();
        return ld;
    }

    /**
     * Upgrades license key from previous app version to current one.
     * @param serverKey previous app version key
     * @param serverId previous app version server id
     * @return new license data
     * @throws LicenseUpgradeException if it can't upgrade app version.
     */
    public static LicenseData upgrade(String serverKey, String serverId) throws LicenseUpgradeException {
        LicenseDecoder decoder = new LicenseDecoder();
        try {
            LicenseInfo oldLicense = decoder.readLicense(decoder.decodeKey(serverKey, serverId));
            LicenseData newLicense;
            String oldType = oldLicense.getType();
            if (com.norvanix.licenser.LicenseType.UNLIMITED_VIDEO.equals(oldType)) {
                newLicense = LicenseTemplateLoader.loadTemplate(LicenseTemplateLoader.UNLIMITED_VIDEO);
            } else if (com.norvanix.licenser.LicenseType.UNLIMITED.equals(oldType)) {
                newLicense = LicenseTemplateLoader.loadTemplate(LicenseTemplateLoader.UNLIMITED);
            } else if (com.norvanix.licenser.LicenseType.STARTER.equals(oldType)) {
                newLicense = LicenseTemplateLoader.loadTemplate(LicenseTemplateLoader.STARTER);
            } else if (com.norvanix.licenser.LicenseType.DEVELOPER.equals(oldType)) {
                newLicense = LicenseTemplateLoader.loadTemplate(LicenseTemplateLoader.DEVELOPER);
            } else {
                throw new UnknownLicenseTypeException("type: " + oldType);
            }
            if (oldLicense.getExpDate() != null) {
                newLicense.setParam(LicenseParam.EXP_DATE_KEY, new SimpleDateFormat(LicenseData.DATE_PATTERN).format(oldLicense.getExpDate()));
            } else {
                newLicense.setParam(LicenseParam.EXP_DATE_KEY, UNLIMITED_DATE);
            }
            newLicense.encode();
            return newLicense;
        } catch (Exception e) {
            throw new LicenseUpgradeException("Can not upgrade license", e);
        }
    }

    public LicenseDetails toLicenseDetails() throws ParseException {
        String type = getParam(LicenseParam.TYPE_KEY);
        Date date = new SimpleDateFormat(DATE_PATTERN).parse(getParam(LicenseParam.DATE_KEY));
        Date expDate = new SimpleDateFormat(DATE_PATTERN).parse(getParam(LicenseParam.EXP_DATE_KEY));
        LicenseDetails ld = new LicenseDetails(type, date, expDate);
        ld.g729Enabled = isFeatureEnabled(LicenseParam.G729_KEY);
        ld.videoEnabled = isFeatureEnabled(LicenseParam.VIDEO_KEY);
        ld.transferEnabled = isFeatureEnabled(LicenseParam.TRANSFER_KEY);
        ld.chatEnabled = isFeatureEnabled(LicenseParam.CHAT_KEY);
        ld.dtmfEnabled = isFeatureEnabled(LicenseParam.DTMF_KEY);
        ld.lineCount = Integer.parseInt(getParam(LicenseParam.LINES_KEY));
        return ld;
    }

    boolean isFeatureEnabled(String key) {
        boolean g729Enabled = false;
        if(Integer.parseInt(getParam(key)) == 1) {
            g729Enabled = true;
        }
        return g729Enabled;
    }
}
