/*
 * Answers one binder call by writing an opened kernel's signed manifest payload, its signature and
 * its two descriptors into the reply; any other code goes to Binder's default handling.
 */
package com.melneza.webkit.internal.delivery;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Serves an opened kernel to the app's other processes: its signed manifest and its descriptors.
 * BinderEngineStub is the other end.
 */
final class KernelBinder extends Binder {
    static final String DESCRIPTOR = KernelBinder.class.getName();
    static final int TRANSACTION_GET_KERNEL = FIRST_CALL_TRANSACTION;

    private final SealedDexLoader kernel;

    KernelBinder(SealedDexLoader kernel) {
        this.kernel = kernel;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != TRANSACTION_GET_KERNEL) {
            return super.onTransact(code, data, reply, flags);
        }
        // Fails the call when the caller's parcel carries another interface token, before anything
        // is written.
        data.enforceInterface(DESCRIPTOR);
        // The caller must read in this same order: exception header, payload, signature, dex
        // descriptor, optional descriptor.
        reply.writeNoException();
        reply.writeByteArray(kernel.manifest.payload);
        reply.writeByteArray(kernel.manifest.signature);
        reply.writeTypedObject(kernel.dexFd, 0);
        reply.writeTypedObject(kernel.optionalFd, 0);
        return true;
    }
}
