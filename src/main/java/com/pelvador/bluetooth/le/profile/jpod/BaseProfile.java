/*
 * Manages the measurement characteristic of a device profile. It turns notifications on or off and
 * turns each measurement notification into a record that is written back to the owner. The last
 * cumulative record is kept on the owner as the base for decoding the next notification. The
 * enabled flag and a notification counter together catch notifications that keep arriving after a
 * disable. A failed write to the measurement's client-config descriptor re-applies the held
 * enabled state on the profile handler. The configured flag is set by the first successful date
 * send and cleared only by reset().
 */
package com.pelvador.bluetooth.le.profile.jpod;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import app.util.CommonUtils;
import com.pelvador.bluetooth.le.BleSupport;
import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.profile.cycling.CyclingData;
import com.pelvador.bluetooth.le.profile.cycling.CyclingService;

import java.util.UUID;

public class BaseProfile extends JPodBleProfile
{
  public static final UUID MEASUREMENT_UUID = CyclingService.jPodMeasurementCharUuid;

  public static final byte[] ENABLE_BYTES = { 0, -128 };

  /** Message code of live data: it reaches the listener as a value of the measurement. */
  public static final int MSG_DATA = 3;

  boolean enabled;
  long counter;
  private boolean configured;

  public BaseProfile(JPodServiceManager owner)
  {
    super(0, owner);
  }

  /**
   * Whether base settings were sent since the connection began.
   */
  public boolean isBaseConfigured()
  {
    return configured;
  }

  /**
   * Sends the phone time as the base settings of the device.
   * @param sync Passed on with the date
   */
  public boolean sendConfiguration(boolean sync)
  {
    boolean sent = sendDate(sync);
    // Once a send succeeds the flag stays true, and later failed sends do not clear it; only
    // reset() does.
    configured |= sent;
    return sent;
  }

  @Override
  protected void cancelPoll()
  {
    super.cancelPoll();
    // Once polling is cancelled, the level is restored from sendMode and measurement notifications
    // are switched back on.
    setLevel(sendMode);
    setEnabled(true);
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  protected CyclingData createRecord(byte[] value, int offset, long timestamp, CyclingData prevData)
  {
    CyclingData data = StepJumpRecord.create(value, offset, timestamp, prevData);
    // A null record means nothing is written to the owner, and onCharacteristicChanged keeps the
    // previous data.
    if (data == null)
      return null;
    owner.writeValue(MEASUREMENT_UUID, data);
    return data;
  }

  public boolean setEnabled(boolean enable)
  {
    boolean success = false;
    // Enabling on any chip other than SOC_NRF writes ENABLE_BYTES with the notification request.
    // SOC_NRF chips get the power mode first and then a plain enable.
    if (enable)
      if (socType != ChipType.SOC_NRF) {
        success = owner.setNotification(MEASUREMENT_UUID, true, ENABLE_BYTES);
      }
      else {
        sendPowerMode(true);
        success = owner.enableNotification(MEASUREMENT_UUID, true);
      }
    else
      success = owner.enableNotification(MEASUREMENT_UUID, false);

    // The state changes only when the request succeeds, so a failed call leaves enabled and
    // counter as they were.
    if (success)
    {
      this.enabled = enable;
      if (!enable)
      {
        this.counter = 0L;
      }
    }
    return success;
  }

  @Override
  public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic)
  {
    long timestamp = System.currentTimeMillis();

    UUID uuid = characteristic.getUuid();

    if (MEASUREMENT_UUID.equals(uuid))
    {
      this.counter += 1L;

      // Notifications still arriving after disable: turn them off again
      if ((!this.enabled) && (this.counter > 3L))
      {
        // After a successful disable the counter is 0, so the fourth late notification (counter 4)
        // starts another disable. Resetting here restarts that count even if the disable fails.
        this.counter = 0L;
        setEnabled(false);
      }

      // With enabledMode 0 a notification is only counted; no record is built or stored.
      if (JPodProfile.enabledMode == 0) {
        return;
      }

      JPodServiceManager mgr = this.owner;
      // The record is decoded using the location of the owner's last seen clock entry as its
      // offset.
      int offset = mgr.clock.lastSeen.location;

      CyclingData prevData = mgr.data;

      CyclingData data = createRecord(characteristic.getValue(), offset, timestamp, prevData);

      if (data == null) {
        return;
      }

      // Only cumulative records become the previous data that the next notification is decoded
      // against.
      if (data.isCumulative())
        mgr.data = data;
    }
  }

  @Override
  public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status)
  {
    if ((BleUuids.CLIENT_CONFIG.equals(descriptor.getUuid())) && (MEASUREMENT_UUID.equals(descriptor.getCharacteristic().getUuid())))
    {
      // Any nonzero GATT status counts as failure, and the state held in enabled is requested
      // again on the handler.
      if (status != 0)
        CommonUtils.postRunnable(getHandler(), new Runnable()
        {
          @Override
          public void run()
          {
            BaseProfile.this.setEnabled(BaseProfile.this.enabled);
          }
        }
        , 0, true);
    }
  }

  @Override
  public void getCharacteristics()
  {
    // Notifications are requested off first, which also zeroes the counter when the request
    // succeeds, before the base class handles the characteristics.
    setEnabled(false);
    super.getCharacteristics();
  }

  @Override
  protected void reset()
  {
    // The enabled flag is left as it is, so a reconnect keeps the last requested notification
    // state.
    this.counter = 0L;
    this.configured = false;
    super.reset();
  }

  @Override
  protected void handleRecordInfo(byte[] value, int fileId)
  {
    super.handleRecordInfo(value, fileId);

    if ((BleSupport.isForced()) && (isFinished()))
    {
      if (fileId == 0)
      {
        JPodServiceManager mgr = this.owner;
        AccelSample sample = mgr.clock.lastSample;
        AccelSample sync = new AccelSample(sample);
        this.owner.sendMessage(121, 0, 0, sync);
      }
    }
  }
}
