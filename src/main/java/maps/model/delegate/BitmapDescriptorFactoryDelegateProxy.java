/*
 * Client-side proxy that asks a remote factory for bitmap descriptors. Every method is a request
 * and reply: the argument, if any, goes into a parcel, and the reply carries a strong binder. That
 * binder is wrapped with IObjectWrapper.ObjectWrapperStub.asInterface before the reply is
 * recycled. Callers receive an opaque handle to a remote object, not pixel data, and hand it on to
 * calls such as GroundOverlayDelegate.setImage.
 */
package maps.model.delegate;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.PinConfig;

import wrapper.IObjectWrapper;

public final class BitmapDescriptorFactoryDelegateProxy extends BinderProxy implements BitmapDescriptorFactoryDelegate {
    public BitmapDescriptorFactoryDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }

    @Override
    public final IObjectWrapper fromHue(float hue) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeFloat(hue);
        Parcel transactForReply = transactForReply(5, obtainAndWriteInterfaceToken);
        // The binder is taken out of the reply before recycle; after recycling, the parcel's
        // contents may not be read.
        IObjectWrapper asInterface = IObjectWrapper.ObjectWrapperStub.asInterface(transactForReply.readStrongBinder());
        transactForReply.recycle();
        return asInterface;
    }

    @Override
    public final IObjectWrapper fromAssetPath(String assetPath) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The asset path goes over as a plain string, and the remote side resolves it, so a wrong
        // path surfaces there rather than in this method.
        obtainAndWriteInterfaceToken.writeString(assetPath);
        Parcel transactForReply = transactForReply(2, obtainAndWriteInterfaceToken);
        IObjectWrapper asInterface = IObjectWrapper.ObjectWrapperStub.asInterface(transactForReply.readStrongBinder());
        transactForReply.recycle();
        return asInterface;
    }

    @Override
    public final IObjectWrapper defaultMarker() throws RemoteException {
        // No input, so the obtained parcel is sent unchanged under code 4.
        Parcel transactForReply = transactForReply(4, obtainParcel());
        IObjectWrapper asInterface = IObjectWrapper.ObjectWrapperStub.asInterface(transactForReply.readStrongBinder());
        transactForReply.recycle();
        return asInterface;
    }

    @Override
    public final IObjectWrapper fromBitmap(Bitmap bitmap) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The Bitmap is written through ParcelHelper into this one transaction, so a very large
        // bitmap can exceed the Binder transaction size limit and make the call fail.
        ParcelHelper.writeParcelable(obtainAndWriteInterfaceToken, bitmap);
        Parcel transactForReply = transactForReply(6, obtainAndWriteInterfaceToken);
        IObjectWrapper asInterface = IObjectWrapper.ObjectWrapperStub.asInterface(transactForReply.readStrongBinder());
        transactForReply.recycle();
        return asInterface;
    }

    @Override
    public final IObjectWrapper fromPinConfig(PinConfig pinConfig) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // PinConfig is sent as a parcelable under code 8; the reply is decoded the same way as for
        // every other method here.
        ParcelHelper.writeParcelable(obtainAndWriteInterfaceToken, pinConfig);
        Parcel transactForReply = transactForReply(8, obtainAndWriteInterfaceToken);
        IObjectWrapper asInterface = IObjectWrapper.ObjectWrapperStub.asInterface(transactForReply.readStrongBinder());
        transactForReply.recycle();
        return asInterface;
    }
}
