package com.norvanix.license;

import com.norvanix.licenser.digest.ServerIdChecker;
import com.norvanix.licenser.exceptions.ServerIdException;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Formatter;

/**
 * Computes unique hardware id, which can identify hosting server.
 */
public class HardwareId {
    //number of digests to compute
    private static final int ROUNDS = 4;

    /**
     * Computes unique hardware id.
     *
     * If can not access to network interface to extract mac address a fingerprint will be computes from the OS properties.
     * @return hardware id
     */
    public static String computeId(){
        String base = null;
        try {
            base = HardwareId.macAddress();
        } catch (Exception e) {
        }
        if(base == null){
            base = osFingerprint();
        }
        StringBuffer hardwareId = new StringBuffer();
        //perform several rounds of hashing
        for(int i=0;i<ROUNDS;i++){
            base = digest(base.toString());
            hardwareId.append(base);
        }
        //to upper case
        return hardwareId.toString().toUpperCase();
    }

    //perform a digest with ServerIdChecker
    private static String digest(String base) {
        ServerIdChecker checker = new ServerIdChecker();
        checker.update(base);
        String result = checker.getHash();
        return result;
    }

    //generates OS dependent server signature
    static String osFingerprint(){
        String nodeBase = System.getProperty("os.name") + System.getProperty("os.arch") + System.getProperty("os.version");
        StringBuffer reverseBuffer = new StringBuffer(nodeBase);
        reverseBuffer = reverseBuffer.reverse();
        String matched = stripNonAlphanumeric(reverseBuffer.toString());
        if(matched.length() < 12){
            matched += "A1B2C3D4E5F6";
        }
        StringBuffer closer = new StringBuffer();
        for(int i=0;i<matched.length();i++){
            String nextByte = Character.toString(matched.charAt(i));
            if(!nextByte.matches("[A-Fa-f0-9]")){
                nextByte = "0";
            }
            closer.append(nextByte);
            if(i==11){
                break;
            }
            if(i % 2 == 1 && i < matched.length() - 1){
                closer.append("-");
            }
        }
        return closer.toString();
    }
    
    //Removes all non alphanumeric chars from given string
    private static String stripNonAlphanumeric(String serverKey) {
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
     * Extracts mac address from network interface, if possible
     *
     * @return mac address string
     * @throws com.norvanix.licenser.exceptions.ServerIdException if mac address can not be read
     */
    public static String macAddress() throws ServerIdException {
        byte[] macAddressBytes = null;
        Enumeration<NetworkInterface> nics = null;
        try {
            nics = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e){
            throw new ServerIdException("Can not access to network interfaces", e);
        }
        while(nics.hasMoreElements()){
            NetworkInterface nic = (NetworkInterface) nics.nextElement();
            try {
                macAddressBytes = nic.getHardwareAddress();
            } catch (SocketException e) {
                throw new ServerIdException("Can not get hardware address", e);
            }
            if(macAddressBytes != null){
                break;
            }

        }
        if(macAddressBytes == null){
            throw new ServerIdException("Can not get mac address");
        } else {
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<macAddressBytes.length;i++){
                sb.append(new Formatter().format("%02X%s", macAddressBytes[i], (i < macAddressBytes.length - 1) ? "-" : "").toString());
            }
            return sb.toString();
        }

    }
}
