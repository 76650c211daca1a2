package com.melneza.webkit.internal.delivery;

import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

/**
 * The client end of KernelBinder: rebuilds the kernel another process opened. The manifest is
 * verified again here, so a process trusts only a signed kernel.
 */
final class BinderEngineStub {
    private BinderEngineStub() {
    }

    static SealedDexLoader asEngine(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(KernelBinder.DESCRIPTOR);
            binder.transact(KernelBinder.TRANSACTION_GET_KERNEL, data, reply, 0);
            reply.readException();
            byte[] payload = reply.createByteArray();
            byte[] signature = reply.createByteArray();
            ParcelFileDescriptor dexFd = reply.readTypedObject(ParcelFileDescriptor.CREATOR);
            ParcelFileDescriptor optionalFd = reply.readTypedObject(ParcelFileDescriptor.CREATOR);
            if (payload == null || signature == null || dexFd == null) {
                throw new SecurityException("incomplete kernel from binder");
            }
            return new SealedDexLoader(SignedManifest.load(payload, signature), dexFd, optionalFd);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
