/*
 * Each test gives AmazonSNSClientWrapper the proxy client of a fresh InMemorySNS, then checks the
 * requests it recorded in order. For GCM, it checks the application's credential, the endpoint's
 * token and the subscription's topic and endpoint. For Baidu, it checks how the token is split.
 * The last test calls the static attribute filter directly and uses no client at all.
 */
package com.quarinex.ivyapp.sugrsmartivy.sns.samples.tools;

import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.MessageAttributeValue;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.sns.samples.tools.SampleMessageGenerator.Platform;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.InMemorySNS;

import static org.junit.Assert.assertEquals;

/**
 * J17: the wrapper makes the platform application and endpoint and subscribes the endpoint to the
 * topic named by the native library, all through the caller's AmazonSNS. Under Robolectric, as the
 * JVM loads that library in one class loader only (the Robolectric one of the other tests).
 */
@RunWith(RobolectricTestRunner.class)
public class SnsRegistrationTest {
    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void gcmRegistrationSubscribesEndpointToTopic() {
        InMemorySNS sns = new InMemorySNS();
        // An empty attribute map, unlike the null passed in the Baidu test.
        new AmazonSNSClientWrapper(sns.client).demoNotification(Platform.GCM, "", "server-key", "reg-1",
                "local-app", new HashMap<Platform, Map<String, MessageAttributeValue>>());
        assertEquals("GCM", sns.applications.get(0).getPlatform());
        assertEquals("server-key", sns.applications.get(0).getAttributes().get("PlatformCredential"));
        assertEquals("reg-1", sns.endpoints.get(0).getToken());
        SubscribeRequest sub = sns.subscriptions.get(0);
        assertEquals("arn:aws:sns:us-east-1:000000000000:local-topic", sub.getTopicArn());
        assertEquals("application", sub.getProtocol());
        assertEquals("arn:aws:sns:us-east-1:000000000000:endpoint/GCM/local-app/reg-1", sub.getEndpoint());
    }

    @Test
    public void baiduTokenIsSplitIntoChannelAndUser() {
        InMemorySNS sns = new InMemorySNS();
        // Null attributes are passed on purpose, so the registration must get through without a
        // map.
        new AmazonSNSClientWrapper(sns.client).demoNotification(Platform.BAIDU, "api-key", "secret", "chan7|user9",
                "local-app", null);
        CreatePlatformEndpointRequest endpoint = sns.endpoints.get(0);
        // "chan7|user9" is split at the bar: the channel becomes both the endpoint token and
        // ChannelId, and the user goes to UserId.
        assertEquals("chan7", endpoint.getToken());
        assertEquals("chan7", endpoint.getAttributes().get("ChannelId"));
        assertEquals("user9", endpoint.getAttributes().get("UserId"));
    }

    @Test
    public void blankAttributesAreDropped() {
        Map<String, MessageAttributeValue> attributes = new HashMap<>();
        attributes.put("AWS.SNS.MOBILE.GCM.TTL", new MessageAttributeValue().withStringValue("3600"));
        attributes.put("AWS.SNS.MOBILE.APNS.TTL", new MessageAttributeValue().withStringValue("  "));
        Map<String, MessageAttributeValue> valid = AmazonSNSClientWrapper.getValidNotificationAttributes(attributes);
        // The value of only spaces counts as blank and is dropped, so one entry is left out of
        // two.
        assertEquals(1, valid.size());
        assertEquals("3600", valid.get("AWS.SNS.MOBILE.GCM.TTL").getStringValue());
        // A null map gives an empty result, not null or an exception.
        assertEquals(0, AmazonSNSClientWrapper.getValidNotificationAttributes(null).size());
    }
}
