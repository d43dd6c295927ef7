/*
 * Wraps an Android BluetoothDevice with a device-model UUID, cached names, optional device info,
 * signal strength and a small flag field, and lets it travel through a Parcel. On creation, a UUID
 * the caller did not supply is looked up through the static resolver, first by advertised name and
 * then by address prefix. A Smartwatch S inside one address range is then remapped to the SHR
 * model. setDeviceInfo derives the flag bits from the firmware version, and hasExtraFlag,
 * isSpecialState and needsInfoRefresh read them back. Equality, hashing and toString all defer to
 * the wrapped BluetoothDevice, so two wrappers of the same radio compare equal whatever their
 * names or info.
 */
package com.pelvador.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.CommonUtils;

import com.pelvador.bluetooth.le.profile.BleDeviceInfo;
import com.pelvador.bluetooth.le.profile.jpod.JPodProfile;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BleDevice implements Parcelable {
    private static final String TAG = BleDevice.class.getSimpleName();
    /**
     * Starts at -1 in the BluetoothDevice constructor; other code writes it directly, and the
     * value travels through the Parcel.
     */
    public int connectionState;
    protected BluetoothDevice device;

    /**
     * Cache filled by getBluetoothName; resolveUuid can preset it to a model name, and an empty
     * value counts as unset, so the device name is queried again.
     */
    private String displayName;
    /**
     * Caller-chosen name that getDisplayName prefers over the Bluetooth name; null means none.
     */
    private String customName;
    private BleDeviceInfo info;
    /**
     * Derived in setDeviceInfo: the whole value is 1 for M firmware, otherwise bit 0x2 may be set;
     * the Parcel constructor restores the stored value rather than recomputing it.
     */
    private int flags = 0;
    /**
     * Fixed at construction; null when neither the caller nor the resolver recognises the device.
     */
    public final UUID uuid;
    public int rssi;

    /**
     * Rebuilds a BleDevice through the Parcel constructor.
     */
    public static final Parcelable.Creator<BleDevice> CREATOR = new Parcelable.Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    /**
     * The static resolver is consulted only when the caller passes no UUID and the public field
     * has not been set to null. Its result, or the caller's UUID, then goes through resolveUuid,
     * which may swap Smartwatch S for Smartwatch SHR.
     */
    public BleDevice(BluetoothDevice bluetoothDevice, UUID deviceUuid) {
        this.device = bluetoothDevice;
        this.connectionState = -1;
        if ((deviceUuid == null) && (resolver != null))
            deviceUuid = resolver.resolve(bluetoothDevice);
        this.uuid = resolveUuid(bluetoothDevice, deviceUuid);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; changing one side alone
     * misaligns every later field. The UUID must be read before setDeviceInfo, which inspects it,
     * and flags is read last so the stored value overrides what setDeviceInfo computed.
     */
    public BleDevice(Parcel parcel) {
        this.device = BluetoothDevice.CREATOR.createFromParcel(parcel);

        this.rssi = parcel.readInt();
        this.connectionState = parcel.readInt();
        this.uuid = (UUID)parcel.readSerializable();
        // A 1 marks that a BleDeviceInfo block follows; 0 means none was written.
        boolean hasInfo = parcel.readInt() == 1;
        if (hasInfo) {
            setDeviceInfo(new BleDeviceInfo(parcel));
        }
        // Restores the cached name directly; resolveUuid is not rerun, so an SHR display name
        // comes back from the Parcel instead.
        this.displayName = parcel.readString();
        this.customName = parcel.readString();
        this.flags = parcel.readInt();
    }

    /**
     * Looks up the device on the default adapter, then follows the same resolution as the main
     * constructor.
     */
    public BleDevice(String address, UUID deviceUuid) {
        this(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), deviceUuid);
    }

    /**
     * Resolves with the given resolver; if that yields null, the constructor still tries the
     * static resolver.
     */
    public static BleDevice create(BluetoothDevice bluetoothDevice, UuidResolver uuidResolver) {
        UUID resolvedUuid = uuidResolver.resolve(bluetoothDevice);
        return new BleDevice(bluetoothDevice, resolvedUuid);
    }

    /**
     * Any exception thrown by getName is swallowed and reported as null, the same result as a
     * device with no name.
     */
    public static String getNameOf(BluetoothDevice bluetoothDevice) {
        try {
            String name = bluetoothDevice.getName();
            return name;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Compares the parsed address as one number against an inclusive range, so both bounds match.
     * Besides returning the new UUID, it presets displayName, which getBluetoothName then returns
     * in place of the advertised name.
     */
    private UUID resolveUuid(BluetoothDevice bluetoothDevice, UUID deviceUuid) {
        // Smartwatch S devices within this address range are SHR models.
        if (BleUuids.SMARTWATCH_S.equals(deviceUuid)) {
            long address = ByteUtils.parseMacAddress(bluetoothDevice.getAddress());
            if ((address >= 105433530881L) && (address <= 105433535967L)) {
                deviceUuid = BleUuids.SMARTWATCH_SHR;
                this.displayName = "Smartwatch SHR";
            }
        }
        return deviceUuid;
    }

    public String getAddress() {
        return this.device.getAddress();
    }

    public String getCustomName() {
        return this.customName;
    }

    /**
     * Returns the custom name if one is set; otherwise the Bluetooth name, which is never null but
     * may be empty.
     */
    public String getDisplayName() {
        String name = getCustomName();
        if (name == null) {
            return getBluetoothName();
        }
        return name;
    }

    @Override
    public int describeContents() {
        return this.device.describeContents();
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    /**
     * hashCode and toString also come from the wrapped device, keeping hashing in step with this
     * equality.
     */
    @Override
    public boolean equals(Object other) {
        // Another BleDevice is compared by its wrapped BluetoothDevice; any other argument is
        // passed to BluetoothDevice.equals as is.
        if (other instanceof BleDevice) {
            other = ((BleDevice) other).device;
        }
        return this.device.equals(other);
    }

    public int getBondState() {
        return this.device.getBondState();
    }

    public BleDeviceInfo getDeviceInfo() {
        return this.info;
    }

    /**
     * Caches the first non-empty name. A device reporting null is stored as "", and because empty
     * counts as unset, the next call asks the device again. Example: getName() returns null, then
     * later "HRM"; the first call returns "", and the second returns and caches "HRM".
     */
    public String getBluetoothName() {
        if (!TextUtils.isEmpty(this.displayName)) {
            return this.displayName;
        }
        String name = this.device.getName();
        if (name == null) {
            name = "";
        }
        this.displayName = name;
        return name;
    }

    /**
     * True when setDeviceInfo set bit 0x2, or when a Parcel restored it.
     */
    public boolean hasExtraFlag() {
        return (this.flags & 0x2) != 0;
    }

    @Override
    public int hashCode() {
        return this.device.hashCode();
    }

    /**
     * setDeviceInfo assigns 1 as a whole value for M firmware; any other value, including 3, gives
     * false.
     */
    public boolean isSpecialState() {
        return this.flags == 1;
    }

    /**
     * Applies only to WRIST_BAND devices. Since flags 1 also has bit 0x2 clear, the result is true
     * whenever bit 0x2 is unset, info is missing, or firmware and model are both empty. Example: a
     * wrist band with flags 2 and non-empty firmware needs no refresh; with flags 0 it always
     * does.
     */
    public boolean needsInfoRefresh() {
        return (BleUuids.WRIST_BAND.equals(this.uuid)) && ((this.info == null)
                || ((this.info.getFirmwareVersion().length() == 0) && (this.info.getModel().length() == 0)) || ((this.flags == 1) || ((this.flags & 0x2) == 0)));
    }

    /**
     * Calls removeBond through the method looked up by reflection; any failure during the call
     * yields false.
     */
    public boolean removeBond() {
        Boolean result;
        try {
            result = (Boolean) removeBondMethod.invoke(this.device, new Object[0]);
            return result.booleanValue();
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Always returns true; null clears the custom name, so getDisplayName falls back to the
     * Bluetooth name.
     */
    public boolean setCustomName(String name) {
        this.customName = name;
        return true;
    }

    /**
     * Resets flags before deriving them, so an earlier bit never survives a new info object, and
     * null info leaves 0. M firmware wins and sets the whole value to 1. Otherwise bit 0x2 needs a
     * known UUID whose service id is 0x2AFF and firmware of at least P. Example: service id 0x2AFF
     * with P firmware gives flags 2, so hasExtraFlag is true.
     */
    public void setDeviceInfo(BleDeviceInfo deviceInfo) {
        this.info = deviceInfo;
        this.flags = 0;
        if (deviceInfo != null) {
            String firmwareVersion = deviceInfo.getFirmwareVersion();
            if (JPodProfile.isMVersion(firmwareVersion)) {
                this.flags = 1;
            } else if ((this.uuid != null) && (BleUuids.getServiceId(this.uuid) == 0x2AFF) && (JPodProfile.isAtLeastP(firmwareVersion))) {
                this.flags |= 0x2;
            }
        }
    }

    /**
     * Null becomes "", which getBluetoothName treats as unset, so passing null makes the next
     * lookup read the device name again.
     */
    public void setDisplayName(String name) {
        if (name == null) {
            name = "";
        }
        this.displayName = name;
    }

    @Override
    public String toString() {
        return this.device.toString();
    }

    /**
     * Writes in the order the Parcel constructor reads; a 1 or 0 marker precedes the optional info
     * block.
     */
    @Override
    public void writeToParcel(Parcel parcel, int parcelFlags) {
        this.device.writeToParcel(parcel, parcelFlags);

        parcel.writeInt(this.rssi);
        parcel.writeInt(this.connectionState);
        parcel.writeSerializable(this.uuid);

        parcel.writeInt(this.info != null ? 1 : 0);
        if (this.info != null)
            this.info.writeToParcel(parcel, 0);
        parcel.writeString(this.displayName);
        parcel.writeString(this.customName);

        parcel.writeInt(this.flags);
    }

    /**
     * Looked up once when the class initialises and shared by every instance.
     */
    private static Method createBondMethod = CommonUtils.findMethod(BluetoothDevice.class, "createBond");
    private static Method removeBondMethod = CommonUtils.findMethod(BluetoothDevice.class, "removeBond");
    private static Method cancelBondProcessMethod = CommonUtils.findMethod(BluetoothDevice.class, "cancelBondProcess");

    /**
     * Default resolver used by the constructor; tries the exact advertised name first and falls
     * back to the address prefix.
     */
    public static UuidResolver resolver = new UuidResolver() {
        // Keys are exact, case-sensitive advertised names; several names map to the same model.
        Map<String, UUID> byName;

        {
            byName = new HashMap();
            byName.put("HRM", BleUuids.HRM);
            byName.put("CSC", BleUuids.CSC);
            byName.put("BLE Footpod", BleUuids.FOOTPOD);
            byName.put("EunSung POD", BleUuids.FOOTPOD);

            byName.put("Wrist Band", BleUuids.WRIST_BAND);
            byName.put("Q-Band", BleUuids.WRIST_BAND);
            byName.put("Wristband X", BleUuids.WRISTBAND_X);
            byName.put("Wristband XE", BleUuids.WRISTBAND_XE);
            byName.put("Wristband EX", BleUuids.WRISTBAND_XE);
            byName.put("Wristband X2", BleUuids.WRISTBAND_X2);

            byName.put("Smartwatch M", BleUuids.SMARTWATCH_M);
            byName.put("Smartwatch L", BleUuids.SMARTWATCH_L);
            byName.put("Smartwatch S", BleUuids.SMARTWATCH_S);

            byName.put("Wristband HR", BleUuids.WRISTBAND_HR);
            byName.put("Wristband HR2", BleUuids.WRISTBAND_HR2);
            byName.put("Wristband HR3", BleUuids.WRISTBAND_HR3);
            byName.put("Smartwatch MHR", BleUuids.SMARTWATCH_MHR);
            byName.put("Smartwatch LHR", BleUuids.SMARTWATCH_LHR);
            byName.put("Smartwatch SHR", BleUuids.SMARTWATCH_SHR);
            byName.put("Smartwatch VHR", BleUuids.SMARTWATCH_VHR);

            byName.put("Wristcare HR", BleUuids.WRISTCARE_HR);

            byName.put("Fitnesswatch R", BleUuids.FITNESSWATCH_R);
            byName.put("GPS Watch R", BleUuids.GPS_WATCH_R);

            byName.put("Fitnesswatch Z", BleUuids.FITNESSWATCH_Z);
            byName.put("GPS Watch Z", BleUuids.GPS_WATCH_Z);
        }

        @Override
        public UUID resolve(BluetoothDevice bluetoothDevice) {
            UUID result = null;
            String name = bluetoothDevice.getName();
            String address = bluetoothDevice.getAddress();
            if (!TextUtils.isEmpty(name)) {
                result = resolveName(name);
                if ((BleUuids.WRISTBAND_HR.equals(result)) && (BleUuids.WRISTBAND_X.equals(resolveAddress(address))))
                    result = BleUuids.WRISTBAND_X_HR;
            }
            if (result == null) {
                result = resolveAddress(address);
            }
            return result;
        }

        // Matches by string prefix, so the address must be in upper-case colon form; the first
        // matching rule wins, and null means no known prefix.
        public UUID resolveAddress(String address) {
            if ((address.startsWith("00:18:8C:30")) || (address.startsWith("00:18:8C:31")))
                return BleUuids.HRM;
            if (address.startsWith("00:18:8C:32"))
                return BleUuids.CSC;
            if ((address.startsWith("00:18:8C:34")) || (address.startsWith("00:18:8C:38")))
                return BleUuids.FOOTPOD;
            if (address.startsWith("00:18:8C:36"))
                return BleUuids.WRIST_BAND;
            if ((address.startsWith("00:18:8C:37")) || (address.startsWith("00:18:8C:39")))
                return BleUuids.WRISTBAND_X;
            if ((address.startsWith("00:18:8C:50")) || (address.startsWith("00:18:8C:51")))
                return BleUuids.WRISTBAND_XE;
            if ((address.startsWith("00:18:8C:52")) || (address.startsWith("00:18:8C:53")))
                return BleUuids.WRISTBAND_X2;
            if ((address.startsWith("00:18:8C:60")) || (address.startsWith("00:18:8C:61")))
                return BleUuids.WRISTBAND_HR3;

            if (address.startsWith("00:18:8C:33"))
                return BleUuids.SMARTWATCH_M;
            if (address.startsWith("00:18:8C:35"))
                return BleUuids.SMARTWATCH_L;
            if (address.startsWith("00:18:8C:54"))
                return BleUuids.SMARTWATCH_S;
            if (address.startsWith("00:18:8C:55"))
                return BleUuids.SMARTWATCH_VHR;

            if (address.startsWith("00:18:8C:62"))
                return BleUuids.WRISTCARE_HR;

            if (address.startsWith("00:18:8C:63"))
                return BleUuids.FITNESSWATCH_R;
            if (address.startsWith("00:18:8C:66"))
                return BleUuids.GPS_WATCH_R;
            if (address.startsWith("00:18:8C:67"))
                return BleUuids.FITNESSWATCH_Z;
            if (address.startsWith("00:18:8C:68")) {
                return BleUuids.GPS_WATCH_Z;
            }
            return null;
        }

        // Returns null for any name not in the table.
        public UUID resolveName(String name) {
            return this.byName.get(name);
        }
    };

    /**
     * Implementations return null when the device is unknown.
     */
    public static abstract interface UuidResolver {
        public abstract UUID resolve(BluetoothDevice bluetoothDevice);
    }

}
