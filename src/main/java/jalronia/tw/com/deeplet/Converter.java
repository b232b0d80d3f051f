/*
 * Writes and reads the fixed-width integers of DVR messages one byte at a time, lowest byte first.
 * Every width goes through a single long-based loop in each direction.
 */
package jalronia.tw.com.deeplet;

/**
 * DVR メッセージのバイト変換: 値は下位バイトが先(リトルエンディアン)。
 */
class Converter {
    static byte[] Bool2ByteLH(boolean value) {
        return new byte[] { (byte) (value ? 1 : 0) };
    }

    static byte[] Short2ByteLH(short value) {
        return Long2ByteLH(value, 2);
    }

    static byte[] Int2ByteLH(int value) {
        return Long2ByteLH(value, 4);
    }

    static byte[] Long2ByteLH(long value) {
        return Long2ByteLH(value, 8);
    }

    private static byte[] Long2ByteLH(long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            // Shifting right by 8·i and casting to byte picks byte i, so Int2ByteLH(0x12345678)
            // gives {0x78, 0x56, 0x34, 0x12}.
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    static boolean byteArray2Boolean(byte[] b, int offset) {
        return b[offset] != 0;
    }

    static short byteArray2Short(byte[] b, int offset) {
        return (short) byteArray2Long(b, offset, 2);
    }

    static int byteArray2Int(byte[] b, int offset) {
        return (int) byteArray2Long(b, offset, 4);
    }

    private static long byteArray2Long(byte[] b, int offset, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            // Reads from the highest byte down and shifts earlier bytes up. The & 0xFF stops a
            // negative byte from spreading sign bits, and the caller's narrowing cast brings the
            // sign back, so {0xFF, 0xFF} gives short -1.
            value = (value << 8) | (b[offset + i] & 0xFF);
        }
        return value;
    }
}
