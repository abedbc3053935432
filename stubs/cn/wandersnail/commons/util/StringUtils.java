// Replacement, written for this project, of StringUtils from cn.wandersnail:commons-android: bytes as hex.
package cn.wandersnail.commons.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** Upper-case hex pairs separated by a space, e.g. {0x0A, (byte) 0xFF} gives "0A FF". */
    public static String toHex(byte[] bytes) {
        return toHex(bytes, " ");
    }

    /** Upper-case hex pairs joined by separator; null gives "". */
    public static String toHex(byte[] bytes, String separator) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
