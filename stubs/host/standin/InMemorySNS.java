/*
 * Stand-in for Amazon SNS: an in-memory AmazonSNS (a java.lang.reflect.Proxy) answering the calls
 * AmazonSNSClientWrapper makes. It makes the application and endpoint ARNs from what it is asked and
 * records each request; any other call throws UnsupportedOperationException.
 */
package standin;

import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.model.CreatePlatformApplicationRequest;
import com.amazonaws.services.sns.model.CreatePlatformApplicationResult;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class InMemorySNS implements InvocationHandler {
    private static final String ARN = "arn:aws:sns:us-east-1:000000000000:";

    public final List<CreatePlatformApplicationRequest> applications = new ArrayList<>();
    public final List<CreatePlatformEndpointRequest> endpoints = new ArrayList<>();
    public final List<SubscribeRequest> subscriptions = new ArrayList<>();
    public final AmazonSNS client = (AmazonSNS) Proxy.newProxyInstance(AmazonSNS.class.getClassLoader(),
            new Class<?>[]{AmazonSNS.class}, this);

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        switch (method.getName()) {
            case "createPlatformApplication":
                CreatePlatformApplicationRequest app = (CreatePlatformApplicationRequest) args[0];
                applications.add(app);
                return new CreatePlatformApplicationResult()
                        .withPlatformApplicationArn(ARN + "app/" + app.getPlatform() + "/" + app.getName());
            case "createPlatformEndpoint":
                CreatePlatformEndpointRequest endpoint = (CreatePlatformEndpointRequest) args[0];
                endpoints.add(endpoint);
                // Ends the endpoint ARN with the request's token so tests can predict it; real SNS
                // ends it with an identifier of its own.
                return new CreatePlatformEndpointResult().withEndpointArn(endpoint.getPlatformApplicationArn()
                        .replace(":app/", ":endpoint/") + "/" + endpoint.getToken());
            case "subscribe":
                SubscribeRequest subscription = (SubscribeRequest) args[0];
                subscriptions.add(subscription);
                // Numbers subscriptions 1, 2 and so on without checking that the topic exists;
                // real SNS adds a generated identifier and fails for an unknown topic.
                return new SubscribeResult()
                        .withSubscriptionArn(subscription.getTopicArn() + ":" + subscriptions.size());
            case "getCachedResponseMetadata":
                return null;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }
}
