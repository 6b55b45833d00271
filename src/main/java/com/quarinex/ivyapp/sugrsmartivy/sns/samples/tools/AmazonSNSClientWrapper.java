package com.quarinex.ivyapp.sugrsmartivy.sns.samples.tools;

import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.CreatePlatformApplicationRequest;
import com.amazonaws.services.sns.model.CreatePlatformApplicationResult;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.DeletePlatformApplicationRequest;
import com.amazonaws.services.sns.model.MessageAttributeValue;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.PublishResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.quarinex.ivyapp.sugrsmartivy.app.Constant;
import com.quarinex.ivyapp.sugrsmartivy.sns.samples.tools.SampleMessageGenerator.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Simple wrapper class around Amazon SNS Client for all the operations demoed
 * in the sns service sample.
 */
public class AmazonSNSClientWrapper {
    /**
     * SNS client to make all the request calls through.
     */
    private final AmazonSNS snsClient;

    /**
     * The client is used as passed in; it is never created or shut down here, so the caller owns
     * its lifecycle.
     */
    public AmazonSNSClientWrapper(AmazonSNS snsClient) {
        this.snsClient = snsClient;
    }

    /**
     * Creates a PlatformApplication
     *
     * @param applicationName - Name of the PlatformApplication.
     * @param platform        - Platform for the application.
     * @param principal       - The principal for the given platform.
     * @param credential      - Credential needed to authenticate principal
     *                        against the platform services.
     * @return The result of the create request, holding the PlatformApplicationArn
     */
    private CreatePlatformApplicationResult createPlatformApplication(
            String applicationName, Platform platform,
            String principal, String credential) {
        // The platform name goes in as the enum constant's name, so each Platform constant must
        // spell an SNS platform identifier exactly.
        CreatePlatformApplicationRequest platformApplicationRequest =
                new CreatePlatformApplicationRequest();
        Map<String, String> attributes = new HashMap<String, String>();
        // PlatformPrincipal and PlatformCredential are the SNS attribute names for the platform's
        // key pair or certificate.
        attributes.put("PlatformPrincipal", principal);
        attributes.put("PlatformCredential", credential);
        platformApplicationRequest.setAttributes(attributes);
        platformApplicationRequest.setName(applicationName);
        platformApplicationRequest.setPlatform(platform.name());
        return snsClient.createPlatformApplication(platformApplicationRequest);
    }

    /**
     * Creates a PlaformEndpoint.
     *
     * @param platform               - The mobile/device platform.
     * @param customData             - Any custom data that needs to be associated
     *                               with the endpoint. (optional).
     * @param platformToken          - The platform specific registration ID.
     * @param platformApplicationArn - Application ARN obtained after calling
     *                               createPlatformApplication.
     * @see #createPlatformApplication
     */
    private CreatePlatformEndpointResult createPlatformEndpoint(
            Platform platform,
            String customData, String platformToken, String platformApplicationArn) {
        CreatePlatformEndpointRequest createPlatformEndpointRequest =
                new CreatePlatformEndpointRequest();
        createPlatformEndpointRequest.setCustomUserData(customData);

        // A BAIDU token must have the form "channelId|userId"; without a '|' there is no parts[1]
        // and the split throws ArrayIndexOutOfBoundsException.
        if (platform == Platform.BAIDU) {
            String[] parts = platformToken.split("\\|");
            // The channel id is both the endpoint token and the ChannelId attribute, so the
            // reassigned platformToken is used for both below.
            platformToken = parts[0];
            String userId = parts[1];
            Map<String, String> attributes = new HashMap<String, String>();
            attributes.put("UserId", userId);
            attributes.put("ChannelId", platformToken);
            createPlatformEndpointRequest.setAttributes(attributes);
        }
        createPlatformEndpointRequest.setToken(platformToken);
        createPlatformEndpointRequest.setPlatformApplicationArn(platformApplicationArn);
        return snsClient.createPlatformEndpoint(createPlatformEndpointRequest);
    }

    /**
     * Deletes the PlatformApplication
     *
     * @param applicationArn - platform application arn of the PlatformApplication to delete.
     */
    private void deletePlatformApplication(String applicationArn) {
        DeletePlatformApplicationRequest request = new DeletePlatformApplicationRequest();
        request.setPlatformApplicationArn(applicationArn);
        snsClient.deletePlatformApplication(request);
    }

    /**
     * Publishes the message to a target.
     *
     * @param notificationAttributes Notification attributes (such as ttl) associated with the
     *                               notification.
     * @param topicArn               - ARN of the target to which you wish to publish
     * @param platform               - Platform you wish to push notifications to
     */
    private PublishResult publish(String topicArn, Platform platform,
                                  Map<Platform, Map<String, MessageAttributeValue>> notificationAttributes) {
        PublishRequest publishRequest = new PublishRequest();
        // notificationAttributes must not be null. A platform missing from it yields null, which
        // becomes an empty map below.
        Map<String, MessageAttributeValue> attributesMap = notificationAttributes.get(platform);
        Map<String, MessageAttributeValue> validAttributesMap = getValidNotificationAttributes(attributesMap);
        if (validAttributesMap != null && !validAttributesMap.isEmpty()) {
            publishRequest.setMessageAttributes(validAttributesMap);
        }
        // With structure "json" the Message must be a JSON object whose keys are platform names,
        // built below.
        publishRequest.setMessageStructure("json");
        String platformSampleMessage = getPlatformSampleMessage(platform);
        Map<String, String> customMessageMap = new HashMap<String, String>();
        customMessageMap.put(platform.name(), platformSampleMessage);
        String customPayLoad = SampleMessageGenerator.jsonify(customMessageMap);
        publishRequest.setTargetArn(topicArn);
        System.out.println("{Message Body: " + customPayLoad + "}");
        StringBuilder attributesMsg = new StringBuilder();
        attributesMsg.append("{Message Attributes: ");
        for (Entry<String, MessageAttributeValue> entry : validAttributesMap.entrySet()) {
            attributesMsg.append("(\"" + entry.getKey() + "\": \""
                    + entry.getValue().getStringValue() + "\"),");
        }
        // This drops the trailing comma. With no attributes it drops the space after the colon
        // instead.
        attributesMsg.deleteCharAt(attributesMsg.length() - 1);
        attributesMsg.append("}");
        System.out.println(attributesMsg.toString());
        publishRequest.setMessage(customPayLoad);
        return snsClient.publish(publishRequest);
    }

    /**
     * This creates the application and endpoint and subscribes the endpoint, but it never calls
     * publish.
     */
    public void demoNotification(Platform platform, String principal, String credential, String registrationId,
                                 String platformApplicationName,
                                 Map<Platform, Map<String, MessageAttributeValue>> notificationAttributes) {
        // 1. Create Platform Application.
        CreatePlatformApplicationResult platformApplicationResult = createPlatformApplication(platformApplicationName,
                platform, principal, credential);
        System.out.println("CreatePlatformApplicationResult--" + platformApplicationResult);

        // 2. Create a Platform Endpoint for the device.
        CreatePlatformEndpointResult platformEndpointResult = createPlatformEndpoint(
                platform, "CustomData - Useful to store endpoint specific data",
                registrationId,
                platformApplicationResult.getPlatformApplicationArn()
        );

        // The endpoint ARN from step 2 is what gets subscribed, so this step must follow endpoint
        // creation.
        SubscribeRequest sub = new SubscribeRequest(Constant.TOPIC_ANR, Constant.PROTOCOL, platformEndpointResult.getEndpointArn());
        snsClient.subscribe(sub);
        System.out.println("SubscribeRequest - " + snsClient.getCachedResponseMetadata(sub));
        System.out.println("Check your email and confirm subscription.");
    }

    /**
     * Returns a platform specific sample message to be sent in the publish
     * request.
     */
    private String getPlatformSampleMessage(Platform platform) {
        String msg = "";
        // APNS and APNS_SANDBOX share the Apple payload. Any platform not listed throws, which
        // also makes publish throw.
        switch (platform) {
            case APNS:
                msg = SampleMessageGenerator.getSampleAppleMessage();
                break;
            case APNS_SANDBOX:
                msg = SampleMessageGenerator.getSampleAppleMessage();
                break;
            case GCM:
                msg = SampleMessageGenerator.getSampleAndroidMessage();
                break;
            case ADM:
                msg = SampleMessageGenerator.getSampleKindleMessage();
                break;
            case BAIDU:
                msg = SampleMessageGenerator.getSampleBaiduMessage();
                break;
            case WNS:
                msg = SampleMessageGenerator.getSampleWNSMessage();
                break;
            case MPNS:
                msg = SampleMessageGenerator.getSampleMPNSMessage();
                break;
            default:
                throw new IllegalArgumentException("Platform not supported : "
                        + platform.name());
        }
        return msg;
    }

    /**
     * Returns only the valid notification attributes, i.e. those whose
     * values are not blank.
     */
    public static Map<String, MessageAttributeValue> getValidNotificationAttributes(
            Map<String, MessageAttributeValue> notificationAttributes) {
        // This never returns null: null input gives an empty map, so callers can iterate the
        // result directly.
        Map<String, MessageAttributeValue> validAttributes = new HashMap<String, MessageAttributeValue>();
        if (notificationAttributes == null) {
            return validAttributes;
        }
        for (Entry<String, MessageAttributeValue> entry : notificationAttributes
                .entrySet()) {
            // Entries whose string value is blank are dropped. A null MessageAttributeValue would
            // throw NullPointerException here.
            if (StringUtils.isBlank(entry.getValue().getStringValue())) {
            } else {
                validAttributes.put(entry.getKey(), entry.getValue());
            }
        }
        return validAttributes;
    }
}
