package by.eltafen.android.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Notes to the user about the app itself: a notice after an update and, once, a request to rate
 * the app in the market. Nothing goes to the network.
 */
public class MarketingUtils {

    private static final String PREFERENCES = "marketing";

    private static final int RATE_AFTER_STARTS = 5;

    /**
     * Remembers the running version; when it changed since the last start and showNewVersion is
     * set, tells the user (with the promo text when there is one).
     */
    public static void checkVersionAndPromo(Activity activity, boolean showNewVersion, String promo) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        String lastVersion = preferences.getString("version", null);
        preferences.edit().putString("version", version).commit();
        if (showNewVersion && lastVersion != null && !lastVersion.equals(version)) {
            new AlertDialog.Builder(activity).setTitle(StringUtil.getStringResource("new_version"))
                    .setMessage(promo == null ? version : promo).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Counts the starts, and at the fifth asks once to rate the app in the market.
     */
    public static void rateAndComment(final Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int starts = preferences.getInt("starts", 0) + 1;
        preferences.edit().putInt("starts", starts).commit();
        if (starts == RATE_AFTER_STARTS) {
            new AlertDialog.Builder(activity).setMessage(StringUtil.getStringResource("rate_and_comment"))
                    .setPositiveButton(StringUtil.getStringResource("yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intents.openBrowser(activity, "market://details?id=" + activity.getPackageName());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }

}
