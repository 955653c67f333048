package ir.evmero.app.bluetoothClassic;

import java.nio.charset.StandardCharsets;

public final class BluetoothUtils {

    private BluetoothUtils() {}

    public static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Turns pairs of hex digits into bytes, e.g. "0AFF" into {0x0A, 0xFF}. Odd-length or non-hex
     * text throws IllegalArgumentException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex must have an even length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid hex: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
