/*
 * Hands out one shared PackageQuery per process, built lazily from the first context passed in.
 */
package packages;

import android.content.Context;

public class PackageQueryProvider {

    private static PackageQueryProvider sInstance = new PackageQueryProvider();
    private PackageQuery packageQuery = null;

    public static PackageQuery getPackageQuery(Context context) {
        return sInstance.getOrCreate(context);
    }

    private synchronized final PackageQuery getOrCreate(Context context) {
        if(packageQuery == null){
            // The application context is preferred so the cached query does not hold a
            // shorter-lived context. Contexts passed on later calls are ignored.
            if(context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            packageQuery = new PackageQuery(context);
        }
        return packageQuery;
    }







}
