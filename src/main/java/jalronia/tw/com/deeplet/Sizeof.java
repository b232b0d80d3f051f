/*
 * Byte width of each type, matching Converter; the overload is chosen by the argument's static
 * type.
 */
package jalronia.tw.com.deeplet;

/**
 * DVR メッセージの中の型のバイト数。
 */
class Sizeof {
    static int sizeof(boolean value) {
        return 1;
    }

    static int sizeof(short value) {
        return 2;
    }

    static int sizeof(int value) {
        return 4;
    }
}
