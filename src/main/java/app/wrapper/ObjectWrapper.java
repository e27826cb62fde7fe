/*
 * Binder interface for the Play services IObjectWrapper descriptor. asInterface returns null for a
 * null binder, returns the local object when the binder already implements this interface, and
 * otherwise wraps the binder in ObjectWrapperProxy.
 */
package app.wrapper;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zza;
import com.google.android.gms.internal.common.zzb;

public interface ObjectWrapper extends IInterface {
    public static class ObjectWrapperStub extends zzb implements ObjectWrapper {
        public static ObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof ObjectWrapper) {
                return (ObjectWrapper) queryLocalInterface;
            }
            return new ObjectWrapperProxy(iBinder);
        }        public static final class ObjectWrapperProxy extends zza implements ObjectWrapper {
            ObjectWrapperProxy(IBinder iBinder) {
                // The descriptor must match the one the stub registers, or local lookup and
                // transactions would not pair up.
                super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
            }
        }



        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

    }
}
