/*
 * Client-side Binder proxy for a ground overlay. Setters write their arguments to a parcel and
 * send them with transactNoReply under a fixed code. Getters send an empty parcel with
 * transactForReply, decode one value and recycle the reply. Position and bounds travel as
 * parcelables through ParcelHelper, and the image travels as a binder handle. Everything else is a
 * float, an int, or a boolean sent as an int. Each code and argument order is a contract with the
 * remote implementation and must stay aligned on both sides.
 */
package maps.model.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import wrapper.IObjectWrapper;

public final class GroundOverlayDelegateProxy extends BinderProxy implements GroundOverlayDelegate {
    public GroundOverlayDelegateProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.maps.model.internal.IGroundOverlayDelegate");
    }

    @Override
    public final void setDimensions(float width, float height) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // Width goes first and height second, and the remote side reads them by position, so
        // setDimensions(30f, 20f) must arrive as 30 then 20 under code 6.
        obtainAndWriteInterfaceToken.writeFloat(width);
        obtainAndWriteInterfaceToken.writeFloat(height);
        transactNoReply(6, obtainAndWriteInterfaceToken);
    }

    @Override
    public final boolean equalsRemote(GroundOverlayDelegate groundOverlayDelegate) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The other overlay is sent as a binder so the remote side compares its real objects; the
        // boolean reply is read before recycling.
        ParcelHelper.writeStrongInterface(obtainAndWriteInterfaceToken, groundOverlayDelegate);
        Parcel transactForReply = transactForReply(19, obtainAndWriteInterfaceToken);
        boolean readBoolean = ParcelHelper.readBoolean(transactForReply);
        transactForReply.recycle();
        return readBoolean;
    }

    @Override
    public final boolean isVisible() throws RemoteException {
        // Decoded with ParcelHelper.readBoolean, the counterpart of the 1 or 0 written by
        // setVisible under code 15.
        Parcel transactForReply = transactForReply(16, obtainParcel());
        boolean readBoolean = ParcelHelper.readBoolean(transactForReply);
        transactForReply.recycle();
        return readBoolean;
    }

    @Override
    public final float getBearing() throws RemoteException {
        // The bearing is read back as the float that setBearing sends under code 11.
        Parcel transactForReply = transactForReply(12, obtainParcel());
        float readFloat = transactForReply.readFloat();
        transactForReply.recycle();
        return readFloat;
    }

    @Override
    public final float getWidth() throws RemoteException {
        // getWidth and getHeight use separate codes 7 and 8 and each returns one float, not the
        // pair setDimensions sends.
        Parcel transactForReply = transactForReply(7, obtainParcel());
        float readFloat = transactForReply.readFloat();
        transactForReply.recycle();
        return readFloat;
    }

    @Override
    public final void setTransparency(float transparency) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // Transparency is sent unchanged; this proxy applies no range check.
        obtainAndWriteInterfaceToken.writeFloat(transparency);
        transactNoReply(17, obtainAndWriteInterfaceToken);
    }

    @Override
    public final float getTransparency() throws RemoteException {
        Parcel transactForReply = transactForReply(18, obtainParcel());
        float readFloat = transactForReply.readFloat();
        transactForReply.recycle();
        return readFloat;
    }

    @Override
    public final float getHeight() throws RemoteException {
        Parcel transactForReply = transactForReply(8, obtainParcel());
        float readFloat = transactForReply.readFloat();
        transactForReply.recycle();
        return readFloat;
    }

    @Override
    public final int getColor() throws RemoteException {
        // Returns the int the remote side writes; this proxy has no matching setter for it.
        Parcel transactForReply = transactForReply(20, obtainParcel());
        int readInt = transactForReply.readInt();
        transactForReply.recycle();
        return readInt;
    }

    @Override
    public final LatLngBounds getBounds() throws RemoteException {
        Parcel transactForReply = transactForReply(10, obtainParcel());
        // A new LatLngBounds is built from the reply through its CREATOR before recycle, so the
        // caller holds an object independent of the parcel.
        LatLngBounds latLngBounds = (LatLngBounds) ParcelHelper.readParcelable(transactForReply, LatLngBounds.CREATOR);
        transactForReply.recycle();
        return latLngBounds;
    }

    @Override
    public final LatLng getPosition() throws RemoteException {
        Parcel transactForReply = transactForReply(4, obtainParcel());
        // The position is rebuilt through LatLng.CREATOR in the same way, and read before the
        // reply is recycled.
        LatLng latLng = (LatLng) ParcelHelper.readParcelable(transactForReply, LatLng.CREATOR);
        transactForReply.recycle();
        return latLng;
    }

    @Override
    public final void setZIndex(float zIndex) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeFloat(zIndex);
        transactNoReply(13, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setWidth(float width) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeFloat(width);
        // setWidth sends only a width under code 5, while setDimensions sends width and height
        // under code 6.
        transactNoReply(5, obtainAndWriteInterfaceToken);
    }

    @Override
    public final boolean isClickable() throws RemoteException {
        // isClickable reads under code 23 and setClickable writes under code 22; the two are not
        // interchangeable.
        Parcel transactForReply = transactForReply(23, obtainParcel());
        boolean readBoolean = ParcelHelper.readBoolean(transactForReply);
        transactForReply.recycle();
        return readBoolean;
    }

    @Override
    public final void setPosition(LatLng latLng) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The LatLng is written through ParcelHelper so its encoding matches what getPosition
        // later decodes.
        ParcelHelper.writeParcelable(obtainAndWriteInterfaceToken, latLng);
        transactNoReply(3, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setImage(IObjectWrapper image) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The image is an IObjectWrapper handle, such as one from BitmapDescriptorFactoryDelegate,
        // and is sent as a binder, so the remote side receives a reference to that object rather
        // than image bytes.
        ParcelHelper.writeStrongInterface(obtainAndWriteInterfaceToken, image);
        transactNoReply(21, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setVisible(boolean z) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        ClassLoader i = ParcelHelper.classLoader;
        // Sent as 1 or 0 under code 15.
        obtainAndWriteInterfaceToken.writeInt(z ? 1 : 0);
        transactNoReply(15, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void remove() throws RemoteException {
        // An empty request under code 1 with no value returned.
        transactNoReply(1, obtainParcel());
    }

    @Override
    public final void setBearing(float bearing) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        obtainAndWriteInterfaceToken.writeFloat(bearing);
        // The bearing float is sent as is, with no normalisation applied here.
        transactNoReply(11, obtainAndWriteInterfaceToken);
    }

    @Override
    public final String getId() throws RemoteException {
        // Returns the id string from the reply, read before recycling.
        Parcel transactForReply = transactForReply(2, obtainParcel());
        String string = transactForReply.readString();
        transactForReply.recycle();
        return string;
    }

    @Override
    public final void setClickable(boolean z) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        ClassLoader i = ParcelHelper.classLoader;
        obtainAndWriteInterfaceToken.writeInt(z ? 1 : 0);
        // Sends 1 or 0 under code 22, which isClickable reads back under code 23.
        transactNoReply(22, obtainAndWriteInterfaceToken);
    }

    @Override
    public final void setBounds(LatLngBounds bounds) throws RemoteException {
        Parcel obtainAndWriteInterfaceToken = obtainParcel();
        // The bounds are written through ParcelHelper under code 9; getBounds reads them back
        // under code 10.
        ParcelHelper.writeParcelable(obtainAndWriteInterfaceToken, bounds);
        transactNoReply(9, obtainAndWriteInterfaceToken);
    }

    @Override
    public final float getZIndex() throws RemoteException {
        // The z-index float comes back under code 14, separate from setZIndex's code 13.
        Parcel transactForReply = transactForReply(14, obtainParcel());
        float readFloat = transactForReply.readFloat();
        transactForReply.recycle();
        return readFloat;
    }
}
