/*
 * Loads the verifySecurity native library when constructed and forwards getInfo to it.
 */
package com.quarinex.android.s;

public class SugrVerifyAPKSignature {

    public SugrVerifyAPKSignature() {
        System.loadLibrary("verifySecurity");
    }

    public native String getInfo(int type);

}
