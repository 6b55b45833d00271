package com.quarinex.android.s;

import android.app.Application;

/**
 * One object is both the SDK and its store; getStore hands back this same instance.
 */
public class SugrAndroid implements SugrStore,SugrSDK {

    public static final String TAG="SugrAndroid";

    SugrVerifyAPKSignature signature;

    @Override
    public SugrSDK init(Application app) {
        return null;
    }

    @Override
    public int storeInt(String key, int value) {
        return 0;
    }

    @Override
    public int storeString(String key, String value) {
        return 0;
    }

    @Override
    public int loadInt(String key, int defaultValue) {
        return 0;
    }

    @Override
    public String loadString(String key, String defaultValue) {
        return null;
    }

    public static SugrSDK getInstance(){
        return SingletonHolder.INSTANCE;
    }

    @Override
    public SugrStore getStore() {
        return this;
    }

    @Override
    public String getInfo(int id) {
        // Built on first use, so the native library is loaded only when info is first requested.
        if(signature==null){
            signature = new SugrVerifyAPKSignature();
        }
        return signature.getInfo(id);
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization runs that once even across threads.
     */
    private static class SingletonHolder {
        private static final SugrSDK INSTANCE = new SugrAndroid();
    }
}
