/*
 * Stand-in for the TUTK P2P SDK (com.tutk.IOTC), which no package registry serves. Written from
 * NetStream's calls alone. The licence is always refused: the key in the app is a placeholder.
 */
package com.tutk.IOTC;

public class TUTKGlobalAPIs {
    /**
     * Every key is refused with -1, while the SDK accepts a valid one.
     */
    public static int TUTK_SDK_Set_License_Key(String key) {
        return -1;
    }

    public static int TUTK_SDK_Set_Region_Code(String region) {
        return 0;
    }

    public static String TUTK_Get_Version_String() {
        return "stand-in";
    }
}
