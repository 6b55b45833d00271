/*
 * Entry interface: init with the Application, then getStore; SERVICE lists integer service ids.
 */
package com.quarinex.android.s;

import android.app.Application;

public interface SugrSDK {

    public interface SERVICE{
        int IOT = 0x110;
        int SCANNER = 0x111;
        int BLE = 0x113;
        int OTA = 0x112;
    }

    SugrSDK init(Application app);

    SugrStore getStore();


}
