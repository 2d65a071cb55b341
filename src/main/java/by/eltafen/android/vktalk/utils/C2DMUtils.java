/*
 * Asks the Google services package to register or unregister this app for push messaging by
 * starting a service with a C2DM intent that carries an "app" PendingIntent and a sender extra.
 * Both requests need a platform newer than ECLAIR_MR1 and depend on C2DMReceiver's registered
 * flag; registering also needs a logged-in VK OAuth session. A true result means only that the
 * intent was sent, since startService returns before any answer arrives.
 */
package by.eltafen.android.vktalk.utils;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.vk.common.VkOAuthHelper;
import by.eltafen.android.vktalk.receivers.C2DMReceiver;

public class C2DMUtils {

    public static boolean register() {
        boolean registration = false;
        if (!C2DMReceiver.isRegistered() && VkOAuthHelper.isLogged()
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
            // The PendingIntent wraps an empty Intent; the receiving service uses it to identify
            // the calling package.
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(ContextHolder.getInstance().getContext(), 0, new Intent(), 0));
            registrationIntent.putExtra("sender", "push.sender@mail.example");
            ContextHolder.getInstance().getContext().startService(registrationIntent);
            registration = true;
        }
        return registration;
    }

    public static boolean unregister() {
        boolean unregistration = false;
        if (C2DMReceiver.isRegistered()
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage("com.google.android.gsf");
            unregIntent.putExtra("app", PendingIntent.getBroadcast(ContextHolder.getInstance().getContext(), 0, new Intent(), 0));
            unregIntent.putExtra("sender", "push.sender@mail.example");
            ContextHolder.getInstance().getContext().startService(unregIntent);
            unregistration = true;
        }
        return unregistration;
    }
}
