/*
 * asInterface hands back the stub itself for a local binder and null for null, and wraps any other
 * binder in an ObjectWrapperProxy whose asBinder() returns that same binder.
 */
package app.wrapper;

import static org.junit.Assert.*;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectWrapperTest {

    @Test
    public void localBinderIsUsedDirectlyAndOthersGetAProxy() {
        ObjectWrapper.ObjectWrapperStub stub = new ObjectWrapper.ObjectWrapperStub();
        assertSame(stub, ObjectWrapper.ObjectWrapperStub.asInterface(stub));
        assertNull(ObjectWrapper.ObjectWrapperStub.asInterface(null));

        // A bare Binder has no local interface attached, so asInterface cannot find a stub and has
        // to build a proxy.
        Binder remote = new Binder();
        ObjectWrapper proxy = ObjectWrapper.ObjectWrapperStub.asInterface(remote);
        assertTrue(proxy instanceof ObjectWrapper.ObjectWrapperStub.ObjectWrapperProxy);
        assertSame(remote, proxy.asBinder());
    }
}
