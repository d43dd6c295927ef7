package com.pelvador.bluetooth.le.profile.cycling;

import com.pelvador.bluetooth.le.BleUuids;
import com.pelvador.bluetooth.le.gatt.BleProfile;

import java.util.UUID;

/**
 * Speed & cadence service and profile.
 */
public class CyclingService extends BleProfile {
	public static final UUID SERVICE_UUID = BleUuids.CYCLING_SERVICE,
			FEATURE_UUID, MEASUREMENT_UUID,
			CONTROL_POINT_UUID;
	
	public static final UUID SENSOR_LOCATION_UUID = BleUuids.buildUuid16(0x2A5D);
	
	/**
	 * Template as a protocol how the cycling services work. Subclasses must override
	 * this method; this implementation always fails.
	 */
	protected CyclingFeature[] createFeatures() { throw null; }
	
	static {
		FEATURE_UUID = BleUuids.buildUuid16(0x2A54);
		MEASUREMENT_UUID = BleUuids.buildUuid16(0x2A53);
		CONTROL_POINT_UUID = BleUuids.buildUuid16(0x2A55);
	}

	/** Measurement characteristic of the JPod service (RSC measurement format). */
	public static final UUID jPodMeasurementCharUuid = MEASUREMENT_UUID;
	
	/**
	 * Filled once in the constructor from createFeatures; index order matches getIndex.
	 */
	private CyclingFeature features[];
	private CyclingFeature activeFeature;

	public CyclingService() {
		super(SERVICE_UUID);

		features = createFeatures();
	}
	
	/**
	 * Ongoing feature, or {@code null} if no feature is selected.
	 */
	public CyclingFeature getActiveFeature() {
		return activeFeature;
	}
	
	/**
	 * Retrieve the specified cycling feature.
	 * 
	 * @return Feature for the given index or {@code null} if invalid.
	 */
	public CyclingFeature getFeature(int index) {
		return index >= 0 && index < features.length ?
				features[index] : null;
	}

	/**
	 * Select the cycling feature to use.
	 * 
	 * @param index feature index
	 * @param stop whether to post a feature-selected message
	 * @return Whether the specified feature is valid.
	 */
	public boolean selectFeature(int index, boolean stop) {

		// An out-of-range index leaves the current selection untouched.
		if (index < 0 || index >= features.length) {
			return false;
		}
		
		CyclingFeature f0 = activeFeature,
				f = features[index];

		// Reselecting the current feature does no deactivate, activate or message.
		if (f != f0) {

			if (f0 != null) {
				f0.deactivate();
			}

			// The new feature is activated only when the owner state is 22; otherwise
			// onServiceStatus activates it later.
			if (getOwnerState() == 22) {
				f.activate();
			}

			if (stop) {
				// Despite the name, stop only controls whether message 10 is posted.
				sendMessage(10, f.getIndex(), 0, null);
			}
		}

		activeFeature = f;
		return true;
	}

	@Override
	public void onServiceStatus(int code) {
		if (code != 0) {
			return;
		}

		CyclingFeature f = activeFeature;
		if (f != null) {
			f.activate();
		}
	}
	
	@Override
	protected void onProfileStateChanged(int newState)
	{
		super.onProfileStateChanged(newState);
		
		// On state 0 callbacks go back to the service, but activeFeature stays selected so it can
		// be reactivated.
		if (newState == 0) {
			CyclingFeature f = activeFeature;
			if (f != null) {
				f.deactivate();
			}
			
			listener = this;
		}
	}

}
