/*
 * Server-side Binder base that registers itself under the given descriptor. For user transaction
 * codes, onTransact first checks the interface token and then hands the call to dispatchTransact,
 * which subclasses override. The default dispatchTransact returns false, so by default no user
 * code is handled.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceStub extends Binder implements IInterface {
    protected ServiceStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled;
        // Codes above the user range are system transactions handled by Binder itself
        if (code > LAST_CALL_TRANSACTION) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            // The token must equal the descriptor, matching what ServiceProxy.newRequest writes; a
            // mismatch throws SecurityException.
            data.enforceInterface(getInterfaceDescriptor());
            handled = false;
        }
        // A system code that Binder does not handle still reaches dispatchTransact.
        return handled || dispatchTransact(code, data, reply, flags);
    }
}
