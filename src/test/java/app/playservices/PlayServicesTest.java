/*
 * Runs PlayServicesAvailability on a Robolectric device without Play services, first with no store
 * package and then with one installed. It checks the codes, the error strings and the intents
 * offered to fix them. It also covers Feature parcelling and ErrorDialogFragment's null check.
 */
package app.playservices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Availability on a device without Play services, its fix-up intents, and Feature parcels. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {

    @Test
    public void missingPlayServicesGiveAStoreListingToFixIt() {
        Context context = RuntimeEnvironment.getApplication();
        PlayServicesAvailability availability = PlayServicesAvailability.getInstance();
        assertEquals(9, availability.checkAvailable(context));  // no Play Store either

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).installPackage(store);
        int code = availability.checkAvailable(context);
        // With the store package installed, the result changes from 9 to 1.
        assertEquals(1, code);
        assertEquals("SERVICE_MISSING", availability.getErrorString(code));
        assertTrue(availability.isUserRecoverableError(code));

        // This passes request code 5 and the tag "dialog", and the tag appears inside pcampaignid
        // below.
        PendingIntent pending = availability.getErrorPendingIntentWithTag(context, code, 5, "dialog");
        Intent intent = shadowOf(pending).getSavedIntent();
        assertEquals("com.android.vending", intent.getPackage());
        // The intent opens the store on the listing whose id is the Play services package.
        assertEquals("com.google.android.gms", intent.getData().getQueryParameter("id"));
        // pcampaignid joins gcore_, the client version, the tag and the app package with hyphens,
        // and ends in -1.
        assertEquals("gcore_" + PlayServicesAvailability.clientVersion + "-dialog-com.tellalio.starplayer-1",
                intent.getData().getQueryParameter("pcampaignid"));

        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
                availability.getResolutionIntent(context, 3, null).getAction());
        // Code 0 gives no pending intent.
        assertNull(availability.getErrorPendingIntent(context, 0, 5));
    }

    @Test
    public void featureSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        new Feature("cast", 7, -1L).writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        Feature read = Feature.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(new Feature("cast", 7, -1L), read);
        // getVersion returns the 7 passed in, as a long.
        assertEquals(7L, read.getVersion());
        // toString shows only the name and the version.
        assertEquals("Feature{name=cast, version=7}", read.toString());
    }

    @Test
    public void errorDialogNeedsADialog() {
        try {
            ErrorDialogFragment.newInstance(null, null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Cannot display null dialog", e.getMessage());
        }
    }
}
