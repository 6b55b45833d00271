/*
 * Keeps app key-value data in a private shared-preferences file and hands out native-backed info
 * strings behind the SugrSDK and SugrStore interfaces. The one instance comes from getInstance.
 * init must run before any store or load call, because preferences() reads the saved Application.
 * getStore returns this same object, and getInfo never touches the Application, so it works
 * without init.
 */
package com.quarinex.android.s;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class SugrAndroid implements SugrStore,SugrSDK {

    public static final String TAG="SugrAndroid";

    /**
     * Created on the first getInfo call and reused after that, so the native library loads only
     * when info is first asked for.
     */
    SugrVerifyAPKSignature signature;
    private Application app;

    @Override
    public SugrSDK init(Application app) {
        this.app = app;
        return this;
    }

    @Override
    public int storeInt(String key, int value) {
        // commit writes synchronously: 0 means the value was written, -1 means the write failed.
        return preferences().edit().putInt(key, value).commit() ? 0 : -1;
    }

    @Override
    public int storeString(String key, String value) {
        return preferences().edit().putString(key, value).commit() ? 0 : -1;
    }

    @Override
    public int loadInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    @Override
    public String loadString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    /**
     * The store's values, kept per key for the app given to init.
     */
    private SharedPreferences preferences() {
        return app.getSharedPreferences("sugr_store", Context.MODE_PRIVATE);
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
        if(signature==null){
            signature = new SugrVerifyAPKSignature();
        }
        return signature.getInfo(id);
    }

    /**
     * The JVM builds INSTANCE when this holder class is first loaded, which is the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static final SugrSDK INSTANCE = new SugrAndroid();
    }
}
