/*
 * Gathers string keys, format patterns and numbers shared across the app. Several fields are
 * filled during class initialization by getInfo calls with numeric ids. The first access to such a
 * field, for example APPLICATION_ANR, builds SugrVerifyAPKSignature and loads its native library.
 * Literal fields like TAG_PATH are compile-time constants that get inlined, so reading them does
 * not trigger this. If the load throws, class initialization fails and every later access to a
 * computed field throws NoClassDefFoundError.
 */
package com.quarinex.ivyapp.sugrsmartivy.app;

import com.quarinex.android.s.SugrAndroid;

public final  class Constant {
    /**
     * Format pattern: the %s receives the version name.
     */
    public final static String APP_VERSION = "Vendora v%s";
    public final static String URL_LEGAL="https://www.vendora.example/Company/Legal";
    /**
     * Format pattern: the %s takes an app package id.
     */
    public final static String URL_ALEXA = "https://play.google.com/store/apps/details?id=%s";
    public final static String URL_CUSTOMER = "https://support.vendora.example/hc/en-us";
    public final static String LIST_NAME = "NAME";
    public final static String LIST_UUID = "UUID";

    public final static String TAG_PATH = "tag_path";
    public final static String TAG_HASH = "tag_hash";
    public final static String TAG_VERSION = "tag_version";
    public final static String TAG_URL = "tag_url";
    public final static String TAG_ISRETRY = "tag_isretry";
    public final static String TAG_STATE = "tag_state";
    public final static String TAG_UPDATE_FAILED_TYPE = "tag_update_failed_type";
    public final static String TAG_PUSH = "tag_push";
    public final static String TAG_UPDATE = "tag_update";


    /**
     * Static fields initialize in source order, so this is the first native getInfo call.
     */
    public final static String APPLICATION_ANR = SugrAndroid.getInstance().getStore().getInfo(0x1234);
    public final static String TAG_ADDRESS = "tag_address";
    public final static String NONE = "";
    public final static int NONE_INT = 0;
    public final static String DEVICE_NAME_EOT = "EOT Connect";
    public static final String BAI_DU_API_KEY = SugrAndroid.getInstance().getStore().getInfo(0x1235);
    public static final String BAI_DU_SECRET_KEY = SugrAndroid.getInstance().getStore().getInfo(0x1236);
    public final static String TOPIC_ANR = SugrAndroid.getInstance().getStore().getInfo(0x1239);
    public final static String DEVICE_NAME_iOttie = "Vendora EOT connect";
    public final static String PROTOCOL = SugrAndroid.getInstance().getStore().getInfo(0x1240);
    public final static String APPLICATION_NAME = SugrAndroid.getInstance().getStore().getInfo(0x1237);
    public final static String TAG_NAME = "tag_name";
    public final static int PUSH_VALUE = 2;
    public final static String TAG_DATA = "tag_data";
    public final static String GCM_SERVER_API_Key = SugrAndroid.getInstance().getStore().getInfo(0x1238);
    public static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 1;
}
