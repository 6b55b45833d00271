/*
 * Stand-in for the push transport (GCM): it hands one message to MessageReceivingService as the
 * transport does, starting the service with the text under EXTRA_MESSAGE.
 */
package standin;

import android.content.Context;
import android.content.Intent;

import com.quarinex.ivyapp.sugrsmartivy.sns.samples.gcm.MessageReceivingService;

import org.robolectric.Robolectric;

public class PushTransport {

    public static void deliver(Context context, String message) {
        Intent intent = new Intent(context, MessageReceivingService.class)
                .putExtra(MessageReceivingService.EXTRA_MESSAGE, message);
        Robolectric.buildService(MessageReceivingService.class, intent).create().startCommand(0, 1);
    }
}
