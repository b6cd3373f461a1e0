/*
 * Lets callers send named events with string parameters, optionally with a numeric value and
 * currency, ask for a flush, and read a version across processes through Binder. Stub is the
 * receiving side: a subclass supplies the four methods, and onTransact unpacks each incoming
 * Parcel and calls them. Proxy is the calling side: each method writes the interface token and its
 * arguments into a Parcel, transacts with a fixed code and reads the reply. Stub.asInterface
 * chooses between the two, so callers hold the same CoreSdk type whether the implementation is
 * local or remote. Codes 1 to 4 and the field order inside each Parcel must match on both sides.
 */
package app.log;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CoreSdk extends IInterface {
    void flush() throws RemoteException;

    void sendMessage(String eventName, String params) throws RemoteException;

    void sendMessageWithValue(String eventName, String params, double value, String valueCurrency) throws RemoteException;

    String getVersion();

    public abstract static class Stub extends Binder implements CoreSdk {

        public Stub() {
            // Registering this object under the descriptor is what lets queryLocalInterface in
            // asInterface hand it back directly when caller and Stub live in the same process.
            this.attachInterface(this, "com.minevel.common.ICoreSdk");
        }

        public static CoreSdk asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within the same process this yields the Stub itself, so calls become plain method
            // calls with no Parcel copying; otherwise the binder is wrapped in a Proxy.
            IInterface queryLocalInterface = obj.queryLocalInterface("com.minevel.common.ICoreSdk");
            if (queryLocalInterface != null && queryLocalInterface instanceof CoreSdk) {
                return (CoreSdk) queryLocalInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user-defined codes carry the token that Proxy writes first, so the token is
            // read and checked just for those; codes 1 to 4 all fall in this range, while
            // INTERFACE_TRANSACTION does not.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.minevel.common.ICoreSdk");
            }
            switch (code) {
                case 1:
                    // Read order must match the Proxy's write order; these values go to
                    // sendMessage as eventName and params.
                    String name = data.readString();
                    String paramsJson = data.readString();
                    sendMessage(name, paramsJson);
                    // writeNoException puts the status marker that Proxy's reply.readException
                    // consumes before reading anything else.
                    reply.writeNoException();
                    return true;
                case 2:
                    String eventName = data.readString();
                    String params = data.readString();
                    // The double sits between two strings, matching where Proxy's
                    // sendMessageWithValue calls writeDouble.
                    double value = data.readDouble();
                    String valueCurrency = data.readString();
                    sendMessageWithValue(eventName, params, value, valueCurrency);
                    reply.writeNoException();
                    return true;
                case 3:
                    flush();
                    reply.writeNoException();
                    return true;
                case 4:
                    String version = getVersion();
                    // The status marker must come before the string, because Proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(version);
                    return true;
                // Returns the descriptor without a token check.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.minevel.common.ICoreSdk");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements CoreSdk {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void sendMessage(String eventName, String params) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.minevel.common.ICoreSdk");
                    parcel.writeString(eventName);
                    parcel.writeString(params);
                    // Flags 0 makes the call synchronous, so the caller blocks until the Stub has
                    // run sendMessage and written its reply; readException then rethrows any
                    // exception the other side reported.
                    this.remote.transact(1, parcel, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void sendMessageWithValue(String eventName, String params, double value, String valueCurrency) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.minevel.common.ICoreSdk");
                    parcel.writeString(eventName);
                    parcel.writeString(params);
                    parcel.writeDouble(value);
                    parcel.writeString(valueCurrency);
                    this.remote.transact(2, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder rather than this, so passing a Proxy's binder
                // onward hands over the other side's object.
                return this.remote;
            }

            @Override
            public String getVersion() {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.minevel.common.ICoreSdk");
                    this.remote.transact(4, parcel, reply, 0);
                    reply.readException();
                    return reply.readString();
                } catch (RemoteException e) {
                    // CoreSdk.getVersion declares no RemoteException, so a failed transaction
                    // surfaces as an unchecked RuntimeException wrapping it.
                    throw new RuntimeException(e);
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public void flush() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.minevel.common.ICoreSdk");
                    this.remote.transact(3, parcel, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
