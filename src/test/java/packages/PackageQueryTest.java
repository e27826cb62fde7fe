/*
 * Checks PackageQuery against the app's own package. The provider gives back the same instance for
 * the same context, and the package's info and uid match. The app is not an instant app, and a
 * label lookup for a missing package throws NameNotFoundException.
 */
package packages;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageQueryTest {

    @Test
    public void queriesTheAppItselfAndAMissingPackage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageQuery query = PackageQueryProvider.getPackageQuery(context);
        assertSame(query, PackageQueryProvider.getPackageQuery(context));

        String self = context.getPackageName();
        assertEquals(self, query.getPackageInfo(self, 0).packageName);
        assertTrue(query.isPackageOfUid(Process.myUid(), self));
        // The app's own uid must not match another package name.
        assertFalse(query.isPackageOfUid(Process.myUid(), "com.example.other"));
        assertFalse(query.isCallerInstantApp());
        try {
            query.getApplicationLabel("com.example.missing");
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }
    }
}
