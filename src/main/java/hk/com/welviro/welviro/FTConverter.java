/*
 * Turns bytes into uppercase hex, two characters per byte, high nibble first.
 */
package hk.com.welviro.welviro;

public class FTConverter {


    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // The 0xFF mask maps byte -1 to 255, printed as FF.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
