/*
 * Key-value operations: store methods return an int status, and load methods take a default.
 */
package com.quarinex.android.s;

public interface SugrStore {

    int storeInt(String key, int value);

    int storeString(String key, String value);

    int loadInt(String key, int defaultValue);

    String loadString(String key, String defaultValue);

    String getInfo(int type);

}
