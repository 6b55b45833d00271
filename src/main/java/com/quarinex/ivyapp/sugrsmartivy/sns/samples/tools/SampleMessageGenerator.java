package com.quarinex.ivyapp.sugrsmartivy.sns.samples.tools;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sample notification bodies, one per SNS platform.
 */
public class SampleMessageGenerator {

    /**
     * The constant names are the SNS platform identifiers.
     */
    public enum Platform {
        // Apple Push Notification Service
        APNS,
        // Sandbox version of Apple Push Notification Service
        APNS_SANDBOX,
        // Google Cloud Messaging
        GCM,
        // Amazon Device Messaging
        ADM,
        // Baidu CloudMessaging Service
        BAIDU,
        // Windows Notification Service
        WNS,
        // Microsoft Push Notification Service
        MPNS
    }

    private static final String SAMPLE_TEXT = "Hello from Amazon SNS";

    /**
     * JSON text of the map. Nested maps become nested objects; entries keep the map's order.
     */
    public static String jsonify(Map<String, ?> message) {
        return new JSONObject(message).toString();
    }

    public static String getSampleAppleMessage() {
        Map<String, Object> aps = new LinkedHashMap<String, Object>();
        aps.put("alert", SAMPLE_TEXT);
        aps.put("badge", 1);
        aps.put("sound", "default");
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("aps", aps);
        return jsonify(message);
    }

    public static String getSampleAndroidMessage() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("message", SAMPLE_TEXT);
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("data", data);
        message.put("time_to_live", 3600);
        return jsonify(message);
    }

    public static String getSampleKindleMessage() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("message", SAMPLE_TEXT);
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("data", data);
        message.put("expiresAfter", 3600);
        return jsonify(message);
    }

    public static String getSampleBaiduMessage() {
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("title", "SNS");
        message.put("description", SAMPLE_TEXT);
        return jsonify(message);
    }

    /**
     * WNS takes an XML toast as the message, not JSON.
     */
    public static String getSampleWNSMessage() {
        return "<toast><visual><binding template=\"ToastText01\">"
                + "<text id=\"1\">" + SAMPLE_TEXT + "</text>"
                + "</binding></visual></toast>";
    }

    /**
     * MPNS takes an XML toast as the message, not JSON.
     */
    public static String getSampleMPNSMessage() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<wp:Notification xmlns:wp=\"WPNotification\"><wp:Toast>"
                + "<wp:Text1>SNS</wp:Text1><wp:Text2>" + SAMPLE_TEXT + "</wp:Text2>"
                + "</wp:Toast></wp:Notification>";
    }
}
