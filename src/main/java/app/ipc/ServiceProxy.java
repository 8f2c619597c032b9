/*
 * Client-side base for Binder calls. newRequest gives a Parcel that starts with the descriptor as
 * its interface token, and transact sends it, always recycles the request and returns the reply.
 * The reply is positioned after any exception header, and the caller reads it and must recycle it.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected ServiceProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected final Parcel newRequest() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        return request;
    }

    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            remote.transact(code, data, response, 0);
            // Rethrows an exception written by the remote side; the catch then recycles the reply
            // before passing the exception on.
            response.readException();
        } catch (RuntimeException | RemoteException e) {
            response.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        // The caller owns this Parcel from here on.
        return response;
    }
}
