/*
 * Declares the binder contract of the geofence service, together with its Stub and Proxy. The Stub
 * decodes incoming transactions into calls on the service's own implementation. The Proxy encodes
 * each method into a parcel that starts with the interface token, then blocks until the reply
 * arrives. asInterface chooses between the two, so callers use the same interface whether the
 * service is in their process or not. Only isPlayServicesAvailable returns data; the other methods
 * send their arguments and read back only a possible exception.
 */
package com.minevel.sdk.geofence;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.log.CoreSdk;

/**
 * Binder interface of GeofenceService, called from the main process (geofence2.GeofenceManager).
 * Transaction codes 1 setCoreSdk, 2 loadGeofences, 3 isPlayServicesAvailable, 4 updateGeofences
 * and 5 flush must match between Stub and Proxy.
 */
public interface IGeofenceService extends IInterface {
    /**
     * Every Proxy request writes this as its interface token, and onTransact checks it with
     * enforceInterface, so both sides must use the identical string.
     */
    String DESCRIPTOR = "com.minevel.sdk.geofence.IGeofenceService";

    void setCoreSdk(CoreSdk sdk) throws RemoteException;

    void loadGeofences() throws RemoteException;

    boolean isPlayServicesAvailable() throws RemoteException;

    void updateGeofences(String json) throws RemoteException;

    void flush() throws RemoteException;

    public abstract static class Stub extends Binder implements IGeofenceService {

        public Stub() {
            // Registers this object under DESCRIPTOR, which lets queryLocalInterface in
            // asInterface find it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process, returns the local object. Across processes, wraps the binder in a
         * Proxy.
         */
        public static IGeofenceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns non-null only when the binder belongs to this process and was attached under
            // DESCRIPTOR.
            IInterface queryLocalInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface instanceof IGeofenceService) {
                return (IGeofenceService) queryLocalInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // FIRST_CALL_TRANSACTION is 1, so codes 1 to 5 all get the token check; a parcel
            // without the matching token makes enforceInterface throw before any method runs.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case 1:
                    // The binder the Proxy wrote is turned back into a CoreSdk interface here
                    // before the implementation receives it.
                    setCoreSdk(CoreSdk.Stub.asInterface(data.readStrongBinder()));
                    // Written before any result, because the Proxy reads this success header with
                    // readException before it reads the return value.
                    reply.writeNoException();
                    return true;
                case 2:
                    loadGeofences();
                    reply.writeNoException();
                    return true;
                case 3:
                    boolean available = isPlayServicesAvailable();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false; the Proxy treats
                    // any non-zero value as true.
                    reply.writeInt(available ? 1 : 0);
                    return true;
                case 4:
                    updateGeofences(data.readString());
                    reply.writeNoException();
                    return true;
                case 5:
                    flush();
                    reply.writeNoException();
                    return true;
                // Returns the descriptor without a token check.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes this interface does not know go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IGeofenceService {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * The caller owns the returned reply and must recycle it; on failure the reply is
             * recycled here and the exception is rethrown unchanged.
             */
            private Parcel call(int code, Parcel parcel) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 is a blocking call; readException rethrows a remote failure here.
                    this.remote.transact(code, parcel, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled whether the call succeeds or throws, so no
                    // caller may use it after call returns.
                    parcel.recycle();
                }
            }

            private Parcel request() {
                Parcel parcel = Parcel.obtain();
                parcel.writeInterfaceToken(DESCRIPTOR);
                return parcel;
            }

            @Override
            public void setCoreSdk(CoreSdk sdk) throws RemoteException {
                Parcel parcel = request();
                // A null sdk is sent as a null binder instead of failing on the client side.
                parcel.writeStrongBinder(sdk != null ? sdk.asBinder() : null);
                call(1, parcel).recycle();
            }

            @Override
            public void loadGeofences() throws RemoteException {
                call(2, request()).recycle();
            }

            @Override
            public boolean isPlayServicesAvailable() throws RemoteException {
                // The finally block recycles the reply even if readInt throws.
                Parcel reply = call(3, request());
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void updateGeofences(String json) throws RemoteException {
                Parcel parcel = request();
                parcel.writeString(json);
                call(4, parcel).recycle();
            }

            @Override
            public void flush() throws RemoteException {
                call(5, request()).recycle();
            }
        }
    }
}
