package internal;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The intents that let a user fix a missing, outdated or disabled package.
 */
public final class ResolutionIntents {

    /**
     * This class has static factories only and is never instantiated.
     */
    private ResolutionIntents() {
    }

    /** The system settings page of the package, where it can be enabled. */
    public static Intent appDetails(String packageName) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The settings page takes a package: URI that names the app.
        intent.setData(Uri.fromParts("package", packageName, null));
        return intent;
    }

    /** The package's Play Store listing; a non-empty source tag is passed on as the campaign. */
    public static Intent storeListing(String packageName, String sourceTag) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri.Builder uri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", packageName);
        // Null and empty tags both leave the campaign parameter out.
        if (!TextUtils.isEmpty(sourceTag)) {
            uri.appendQueryParameter("pcampaignid", sourceTag);
        }
        intent.setData(uri.build());
        // The intent is bound to the Play Store app; starting it fails where that app is not
        // installed.
        intent.setPackage("com.android.vending");
        // Clearing on task reset keeps the store screen from returning when the app is relaunched
        // from the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }

    /** The wearable's own store update screen, for a wearable without Play Store. */
    public static Intent wearableStore() {
        Intent intent = new Intent("com.google.android.clockwork.home.UPDATE_ANDROID_WEAR_ACTION");
        intent.setPackage("com.google.android.wearable.app");
        return intent;
    }
}
