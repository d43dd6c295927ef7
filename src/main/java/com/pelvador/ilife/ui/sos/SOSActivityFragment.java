package com.pelvador.ilife.ui.sos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.CommonUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.pelvador.ilib.CareUserList;
import com.pelvador.ilib.ContactItem;
import com.pelvador.ilib.EmergencySettings;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.UserInfo;
import com.pelvador.ilib.UserLocation;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.storage.BlobStore;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.settings.EmergencySettingFragment;
import com.pelvador.ilife.ui.DeviceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SOSActivityFragment extends Fragment {
	static private final String TAG = SOSActivityFragment.class.getSimpleName();

	/**
	 * Handler message codes, one per step of the chain; onDestroyView removes each of them so no
	 * step runs after the view is gone.
	 */
	private static final int MSG_COUNTDOWN = 1;
	private static final int MSG_SEND_SMS = 2;
	private static final int MSG_SEND_CARE_USERS = 3;
	private static final int MSG_CALL_BACKUP = 4;
	private static final int MSG_CALL_TIMEOUT = 5;
	private static final int MSG_NOTIFY_SERVICE = 6;
	private static final int VIBRATE_DURATION = 500;
	/**
	 * Start value of the countdown, one tick per 1000 ms. From 10 the button shows 10 down to 0,
	 * and the send starts on the eleventh tick, when the handler finds the count already at 0.
	 */
	private static final int COUNTDOWN_SECONDS = 10;

	/**
	 * Used both for the permission request and for the outgoing call started with
	 * startActivityForResult; onActivityResult treats it only as the return from a call.
	 */
	private static final int REQUEST_CODE = 1;
	/**
	 * Results of checkSosAvailability and statuses passed to the sensor service by notifyService;
	 * once DISABLED is delivered, the activity is also finished.
	 */
	private static final int SOS_STATUS_OK = 1;
	private static final int SOS_STATUS_FAILED = 2;
	private static final int SOS_STATUS_PENDING = 3;
	private static final int SOS_STATUS_DISABLED = 4;
	/**
	 * Normal order is IDLE, COUNTDOWN, SENDING_SMS, SENDING_CARE_USERS, CALLING, DONE; PERMISSION
	 * marks a detour to the app settings screen that onResume resolves. startSos and
	 * setSosMessageFlow act only from IDLE or DONE.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_PERMISSION = 1;
	private static final int STATE_COUNTDOWN = 2;
	private static final int STATE_SENDING_SMS = 3;
	private static final int STATE_SENDING_CARE_USERS = 4;
	private static final int STATE_CALLING = 5;
	private static final int STATE_DONE = 6;
	
	/**
	 * Ticks left before sending. The SOS button reads 0 as a send already due or started, and the
	 * cancel button sets it to 0.
	 */
	private int countdown = 0;
	private MediaPlayer mediaPlayer;
	private TelephonyManager telephonyManager;
	/**
	 * Tracks the phone call state so the calling step knows when an emergency call has ended; it
	 * is registered in onViewCreated only when a SIM is ready or a network is connected.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int callState, String incomingNumber) {
			SOSActivityFragment.this.callState = callState;
			// A ringing state clears calling, so onActivityResult posts no timeout for this call
			// and the idle state below moves the chain on.
			if (TelephonyManager.CALL_STATE_RINGING == callState) {
				SOSActivityFragment.this.calling = false;
			}
			// The line going idle while calling ends the current call: the next contact is called
			// after 100 ms, or finishSos runs after the last. With 3 contacts and callIndex 2, 2 +
			// 1 < 3 fails, so the run finishes.
			if (callState == TelephonyManager.CALL_STATE_IDLE) {
				calling = false;
				if (state == STATE_CALLING) {
					if (callIndex + 1 < emergencySettings.contacts.size()) {
						SOSActivityFragment.this.postMessage(MSG_CALL_BACKUP, callIndex + 1, 0, 100L);
					} else {
						SOSActivityFragment.this.finishSos();
					}
				}
			}
		}
	};
	private int state = STATE_IDLE;
	private EmergencySettings emergencySettings;
	/**
	 * Position in each list: callIndex is the contact being called, smsIndex the contact being
	 * texted, careUserIndex the care user being alerted. sendSos sets all three back to 0.
	 */
	private int callIndex;
	private int smsIndex;
	private int careUserIndex;
	/**
	 * Parts the current text was split into and sent reports received so far; sendSms resets both
	 * for each contact.
	 */
	private int smsPartCount = 0;
	private int smsPartSentCount = 0;
	/**
	 * Music stream volume before onViewCreated raised it to the maximum for the alarm;
	 * onDestroyView puts it back.
	 */
	private int savedVolume;
	private boolean receiversRegistered = false;
	/**
	 * True from sendSos until finishSos; while set, another sendSos returns at once.
	 */
	private boolean sending = false;
	/**
	 * Failure flags that finishSos turns into its detail text; sendSos clears all four at the
	 * start of a send.
	 */
	private boolean smsFailed = false;
	private boolean smsSent = false;
	private boolean callFailed = false;
	private boolean careUserFailed = false;
	/**
	 * SIM state read in onViewCreated and 0 until then; only SIM_STATE_READY lets the SMS and call
	 * steps run.
	 */
	private int simState = 0;
	private boolean calling = false;
	/**
	 * Last state reported by the phone listener; a call timeout moves on only while this is idle.
	 */
	private int callState = 0;
	private int colorNormal = Color.rgb(11, 36, 174);
	private int colorError = Color.rgb(174, 11, 44);
	private int textSizeSmall = 14;
	private int textSizeLarge = 36;
	/**
	 * Starts at 1, the value of SOS_STATUS_OK; only the message flow overwrites it, with
	 * checkSosAvailability in onViewCreated.
	 */
	private int sosStatus = 1;
	/**
	 * When true, no countdown runs, the send starts at once if available, and notifyService
	 * reports to the sensor service. Any press of the SOS button turns it off.
	 */
	private boolean sosMessageFlow = false;
	/**
	 * Set once a status has been reported for the current send, so later sent parts and the end of
	 * the SMS list do not report again.
	 */
	private boolean serviceNotified = false;
	/**
	 * Set and cleared by serviceConnection; null until the binding connects, and notifyService
	 * cannot report without it.
	 */
	private SensorService sensorService;

	/**
	 * Care-user alert still in flight; the next care-user step and onDestroyView both cancel it.
	 */
	private FitnessPalsSettings.SendGcmTask sendTask;
	private FitnessPalsSettings.SendGcmTask.SendCallback sendTaskCallback = new FitnessPalsSettings.SendGcmTask.SendCallback() {};
	/**
	 * Static so updateLastLocation can fill them without a fragment, and buildSosMessage reads
	 * whatever was found last; lastAddress is only written on the main thread.
	 */
	private static Location lastLocation;
	private static String lastAddress;

	/**
	 * Refreshes the shared last location and, in the background, its address, for a caller with no
	 * fragment. It needs fine or coarse location permission. The fix arrives later through the
	 * listener, so the return value, always true, says nothing about success.
	 */
	public static boolean updateLastLocation(Context context) {
		final FusedLocationProviderClient fusedLocationClient = 
				LocationServices.getFusedLocationProviderClient(context);

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){

			fusedLocationClient.getLastLocation()
					.addOnSuccessListener(new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location location) {
							// With no last fix from the provider, the newest location stored in
							// the past four hours is used instead.
							if ( location == null ) {
								location = findStoredLocation(context);
							}

							if ( location != null ) {
								lastLocation = location;
								// Resolve the address string
								final double latitude = location.getLatitude();
								final double longitude = location.getLongitude();
								final Geocoder geoCoder = new Geocoder(context, Locale.getDefault());

								// The lookup waits on the network, so it runs off the main thread
								// and the address is posted back to it.
								new Thread(new Runnable() {
									@Override
									public void run() {
										// An IOException from the lookup leaves lastAddress as it
										// was.
										try {
											// Asks for one result, and only the first address line
											// of that match is kept.
											List<Address> location_list = geoCoder.getFromLocation(latitude, longitude, 1);
											if( (location_list != null) && (location_list.size() > 0) ) {
												final Address addresses = location_list.get(0);
												// Posting to the main looper keeps every write of
												// lastAddress on the main thread, where
												// buildSosMessage reads it.
												new Handler(Looper.getMainLooper()).post(new Runnable() {
													@Override
													public void run() {
														lastAddress = addresses.getAddressLine(0);
													}
												});
											}
										} catch (IOException e1) {

										}
									}
								}).start();
							}
						}
					});
		}
		// Returned before any location has arrived, and even without permission.
		return (true);
	}

	/**
	 * Gets one sent report per message part, since sendSms gives every part the same sent
	 * PendingIntent, and moves to the next contact after the last part.
	 */
	final private BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				boolean sent = false;
				// Only result -1 counts as sent. The four SmsManager errors listed also show the
				// SMS error and set smsFailed; any other code is just not sent.
				switch (getResultCode()) {
					case -1:
						sent = true;
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					case SmsManager.RESULT_ERROR_RADIO_OFF:
					case SmsManager.RESULT_ERROR_NULL_PDU:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						SOSActivityFragment.this.showDetail(getString(R.string.al_ui_k_error_sms_permission));
						SOSActivityFragment.this.smsFailed = true;
						break;
				}

				// A report whose index is past the contact list clears the detail line instead of
				// naming a contact.
				if (SOSActivityFragment.this.smsIndex >= SOSActivityFragment.this.emergencySettings.contacts.size()) {
					SOSActivityFragment.this.showDetail(null);
				} else {
					ContactItem contactItem = SOSActivityFragment.this.emergencySettings.contacts.get(SOSActivityFragment.this.smsIndex);
					// The part number passed is smsPartSentCount + 1, taken before the increment
					// below, so the first report of a 3-part message passes 1 and 3.
					String sIndicate = String.format(getString(R.string.al_ui_k_sending_sos_message_to),
							contactItem.name, smsPartSentCount + 1, SOSActivityFragment.this.smsPartCount);
					if (sent == true) {
						sIndicate += " ... OK";
					} else {
						sIndicate += " ... " + getString(R.string.al_ui_k_sending_sos_message_failed);
					}
					SOSActivityFragment.this.showDetail(sIndicate);
				}

				if (sent == true) {
					// In the message flow the first part sent reports OK, and serviceNotified
					// stops later parts and contacts from repeating it.
					if ((sosMessageFlow == true) && (serviceNotified == false)) {
						SOSActivityFragment.this.notifyService(SOS_STATUS_OK);
						serviceNotified = true;
					}
				}
				if (sent == true) {
					SOSActivityFragment.this.smsSent = true;
				}
				// Counts every report, failed or not, so a contact whose parts all fail still
				// moves the chain on.
				smsPartSentCount++;

				// Only the last part's report advances: with 3 parts, the third report posts
				// MSG_SEND_SMS for smsIndex + 1 after 100 ms.
				if (smsPartSentCount == smsPartCount) {
					SOSActivityFragment.this.postMessage(MSG_SEND_SMS, smsIndex + 1, 0, 100L);
				}
			} catch (Exception e) {
				e.getLocalizedMessage();
			}
		}
	};

	final private BroadcastReceiver smsDeliveredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			getResultCode();
		}
	};

	/**
	 * Holds the sensor service bound in onCreateView; notifyService goes through the reference
	 * kept here.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			sensorService = (((SensorService.LocalBinder)service).getService());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			sensorService = null;
		}
	};


	/**
	 * Built without a Looper, so it runs on the looper of the thread that creates the fragment;
	 * every step of the chain and the address posts run there one at a time.
	 */
	@SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COUNTDOWN: {
					// Each tick counts down, shows the new value, vibrates, and through
					// updateCountdown schedules the next tick.
					if (countdown > 0) {
						countdown--;
						SOSActivityFragment.this.updateCountdown();
						DeviceUtils.vibrate2(getActivity(), VIBRATE_DURATION);
					} else if (state == STATE_COUNTDOWN) {
						SOSActivityFragment.this.sendSos();
					}
                break;
            }
                case MSG_SEND_SMS: {
					// arg1 is the index of the contact to text; 0 starts the list.
					state = STATE_SENDING_SMS;
                    int size = SOSActivityFragment.this.emergencySettings.contacts.size();
					if ((size <= 0) || (simState != TelephonyManager.SIM_STATE_READY)) {
						// No SIM card or no contacts: send through the app server.
						SOSActivityFragment.this.postMessage(MSG_SEND_CARE_USERS, 0, 0, 100L);
						// notifyService reports only in the message flow with the service bound;
						// here OK is reported before the server alert is sent.
						SOSActivityFragment.this.notifyService(SOS_STATUS_OK);
					} else {
						int i = msg.arg1;
						SOSActivityFragment.this.smsIndex = i;
						// Past the last contact, the chain moves on to the care users.
						if (i >= size) {
							// All contacts have been messaged
							SOSActivityFragment.this.postMessage(MSG_SEND_CARE_USERS, 0, 0, 100L);
							// Reports failure only if no part reached any contact and nothing was
							// reported yet; a sent part has already reported OK from the receiver.
							if ((sosMessageFlow == true) && (serviceNotified == false) && (smsSent == false)) {
								SOSActivityFragment.this.notifyService(SOS_STATUS_FAILED);
								serviceNotified = true;
							}
						} else {
							// False means the SMS or phone-state permission is missing; the
							// remaining contacts are skipped.
							if (SOSActivityFragment.this.sendSms() == false) {
								SOSActivityFragment.this.smsFailed = true;
								SOSActivityFragment.this.postMessage(MSG_SEND_CARE_USERS, 0, 0, 100L);
								SOSActivityFragment.this.notifyService(SOS_STATUS_FAILED);
							}
						}
					}

                break;
            }
                case MSG_SEND_CARE_USERS: {
					state = STATE_SENDING_CARE_USERS;
					// A send still running when this step comes 3000 ms later is cancelled before
					// the next user is alerted.
					if (sendTask != null) {
						sendTask.cancel(true);
						sendTask = null;
					}

					// The list is loaded again at every step, so its size here follows the stored
					// list.
					CareUserList careUserList = CareUserList.load(getActivity());
					int size = careUserList.users.size();
					if (size > 0) {
						int i = msg.arg1;
						SOSActivityFragment.this.careUserIndex = i;
						if (i < size) {
							UserInfo userInfo = careUserList.users.get(i);
							// A failed alert (not logged in) only sets careUserFailed and the
							// chain goes on. With 2 users, index 0 goes at once, index 1 after 3
							// s, and index 2 after 6 s posts the call step.
							if (SOSActivityFragment.this.sendToCareUser(userInfo) == false) {
								SOSActivityFragment.this.careUserFailed = true;
							}
							SOSActivityFragment.this.postMessage(MSG_SEND_CARE_USERS, careUserIndex + 1, 0, 3000L);
						} else {
							SOSActivityFragment.this.postMessage(MSG_CALL_BACKUP, 0, 0, 100L);
						}
					} else {
						SOSActivityFragment.this.postMessage(MSG_CALL_BACKUP, 0, 0, 100L);
					}

                break;
            }
                case MSG_CALL_BACKUP: {
					state = STATE_CALLING;
                    // Calls need at least one contact and a ready SIM; otherwise the run ends
                    // here.
                    if ((SOSActivityFragment.this.emergencySettings.contacts.size() > 0) && (simState == TelephonyManager.SIM_STATE_READY)) {
						int i = msg.arg1;
						SOSActivityFragment.this.callIndex = i;
						// Set before the call activity starts, so onActivityResult schedules the
						// timeout. The listener clears it on ringing or idle, and a failed call
						// clears it here.
						SOSActivityFragment.this.calling = true;
						if (SOSActivityFragment.this.callBackupContact(i) == false) {
                            SOSActivityFragment.this.callFailed = true;
							SOSActivityFragment.this.calling = false;
                            SOSActivityFragment.this.finishSos();
						}
					} else {
                        SOSActivityFragment.this.finishSos();
					}

					break;
                }
                case MSG_CALL_TIMEOUT: {
					// Acts only if no newer call has started (index matches arg1) and the line is
					// idle; during a call the listener moves the chain on.
					if ((SOSActivityFragment.this.callIndex == msg.arg1) && (SOSActivityFragment.this.callState == TelephonyManager.CALL_STATE_IDLE)) {
						if (SOSActivityFragment.this.callIndex + 1 < SOSActivityFragment.this.emergencySettings.contacts.size()) {
                            SOSActivityFragment.this.postMessage(MSG_CALL_BACKUP, callIndex + 1, 0, 100L);
						} else {
                            SOSActivityFragment.this.callFailed = true;
                            SOSActivityFragment.this.finishSos();
						}
                    }

					break;
                }
                case MSG_NOTIFY_SERVICE: {
                    // If reporting fails with no service bound, it is tried again every 500 ms.
                    if (SOSActivityFragment.this.notifyService(msg.arg1) == false) {
                        if (SOSActivityFragment.this.sensorService == null) {
						    SOSActivityFragment.this.postMessage(MSG_NOTIFY_SERVICE, msg.arg1, 0, 500L);
						}
						break;
					}

                    // DISABLED closes the activity, but only after the service has been told.
                    if (msg.arg1 == SOS_STATUS_DISABLED) {
                        SOSActivityFragment.this.getActivity().finish();
					}

					break;
                }
            }
		}
	};

	/**
	 * Starts the SMS, care-user and call chain. It is accepted from IDLE in the message flow or
	 * from COUNTDOWN otherwise. It stops the alarm, resets the indices and part counters, and
	 * hides cancel, since a send cannot be stopped from the screen.
	 */
	private void sendSos() {
		String sIndicate;

		smsFailed = false;
		smsSent = false;
		callFailed = false;
		careUserFailed = false;
		serviceNotified = false;
		if (sosMessageFlow) {
			if (state != STATE_IDLE) {
				return;
			}
		} else if (state != STATE_COUNTDOWN) {
			return;
		}

		// sending stays true until finishSos, so a second call during a run returns here.
		if (sending) {
			return;
		}

		sending = true;

		((Button) getView().findViewById(R.id.button_sos)).setText("SOS");
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}

		smsPartCount = 0;
		smsPartSentCount = 0;
		callIndex = 0;
		smsIndex = 0;
		careUserIndex = 0;

		sIndicate = getString(R.string.al_ui_k_emergency_sending);
		SOSActivityFragment.this.showIndicator(sIndicate, colorNormal, textSizeLarge, Gravity.CENTER);
		SOSActivityFragment.this.getView().findViewById(R.id.button_cancel).setVisibility(View.INVISIBLE);

		// state keeps its old value for these 10 ms until MSG_SEND_SMS sets SENDING_SMS.
		postMessage(MSG_SEND_SMS, 0, 0, 10);
	}

	/**
	 * Enters COUNTDOWN, shows whether a SIM is ready, starts the looping alarm, vibrates and
	 * begins the 1000 ms ticks. Without a SIM the countdown still runs, and later the chain skips
	 * texts and calls.
	 */
	private void startCountdown() {
		state = STATE_COUNTDOWN;

		SOSActivityFragment.this.getView().findViewById(R.id.button_cancel).setVisibility(View.VISIBLE);
		String sIndicate;
		int color;
		if (simState == TelephonyManager.SIM_STATE_READY) {
			sIndicate = getString(R.string.al_ui_k_readay_to_send_emergency);
			color = colorNormal;
		} else {
			sIndicate = getString(R.string.al_ui_k_no_sim_card);
			color = colorError;
		}
		showIndicator(sIndicate, color, textSizeSmall, Gravity.START);

		// The cancel button releases the player, so a restart after it builds a new one here.
		if (mediaPlayer == null) {
			prepareAlarm();
		}
		if (mediaPlayer != null) {
			try {
				mediaPlayer.setLooping(true);
				// A player stopped by sendSos is prepared again here, which MediaPlayer allows
				// from the stopped state; on IOException it is released and the countdown runs
				// without sound.
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IOException e) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		// The button shows 10 now, and each 1000 ms tick lowers it to 0.
		countdown = COUNTDOWN_SECONDS;
		updateCountdown();
		DeviceUtils.vibrate2(getActivity(), VIBRATE_DURATION);
	}

	/**
	 * With flags 0 the binding does not create the service, so sensorService stays null until the
	 * service is running.
	 */
	private void bindSensorService() {
		Intent serviceIntent = new Intent(getActivity(), SensorService.class);
        getActivity().bindService(serviceIntent, serviceConnection, 0);
	}

	/**
	 * Gives false for a null context or an empty or null list, and true only if every permission
	 * is granted; it stops at the first one denied.
	 */
	private boolean hasPermissions(Context context, String... strArr) {
		if (context == null || strArr == null || strArr.length == 0) {
			return (false);
		}

		boolean returnValue = true;
		for (String str : strArr) {
			if (ContextCompat.checkSelfPermission(context, str) != PackageManager.PERMISSION_GRANTED) {
				returnValue = false;
				break;
			}
		}

		return (returnValue);
	}

	/**
	 * On API 23 and up, any missing permission triggers a request for the whole list and gives
	 * false; the answer arrives in onRequestPermissionsResult. Below that, it always gives true.
	 */
	private boolean checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] strArr = {Manifest.permission.SEND_SMS, 
					Manifest.permission.CALL_PHONE, 
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION, 
					Manifest.permission.READ_PHONE_STATE};
				
			if (hasPermissions(getActivity(), strArr) == false) {
				ActivityCompat.requestPermissions(getActivity(), strArr, REQUEST_CODE);
				return (false);
			}
		}
		return (true);
	}
	
	/**
	 * Checks in order: disabled gives DISABLED; airplane mode gives FAILED. A ready SIM with
	 * permissions and contacts gives OK. Otherwise the server path needs a login, Wi-Fi on and at
	 * least one care user, or gives FAILED.
	 */
	private int checkSosAvailability() {
		EmergencySettings emergencySettings = EmergencySettings.load(getActivity().getApplicationContext());

		if (emergencySettings.enabled == false) {
			return SOS_STATUS_DISABLED;
		}

		boolean enabled = android.provider.Settings.Global.getInt(getActivity().getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		if (enabled == true) {
			return SOS_STATUS_FAILED;
		}

		TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// A local reading; the simState field is not changed here.
		int simState = manager.getSimState();
		// checkPermissions may open the permission request as a side effect of this check.
		if ((simState == TelephonyManager.SIM_STATE_READY) && (checkPermissions() == true) &&
				(emergencySettings.contacts.size() > 0)) {
			return SOS_STATUS_OK;
		}

		FitnessPalsSettings fitnessPalsSettings = FitnessPalsSettings.load(getActivity());
		if (fitnessPalsSettings.isLoggedIn() == false) {
			return SOS_STATUS_FAILED;
		}

		int wifiEnabled = Settings.Global.getInt(getActivity().getContentResolver(), Settings.Global.WIFI_ON, 0);
		if (wifiEnabled == 0) {
			return SOS_STATUS_FAILED;
		}

		CareUserList iFitnessUsers = CareUserList.load(getActivity());
		if (iFitnessUsers.users.size() == 0) {
			return SOS_STATUS_FAILED;
		}

		return (SOS_STATUS_OK);
	}
	
	public void setSosMessageFlow(boolean enabled, int type) {
		// Ignored during a countdown or send, so the flow cannot switch mid-run.
		if ((state == STATE_IDLE) || (state == STATE_DONE)) {
			sosMessageFlow = enabled;
		}
	}
	
	/**
	 * Falls back to the no-name string for a null or empty user name.
	 */
	private String getUserName(UserInfo ifitnessUser) {
		String sUserName = ifitnessUser.userName;
		if ((sUserName != null) && (sUserName.length() != 0)) {
			sUserName = ifitnessUser.userName;
		} else {
			sUserName = getString(R.string.al_ui_k_no_name);
		}

		return (sUserName);
	}
	
	/**
	 * Newest location found in stored summaries from the last four hours, turned into an android
	 * Location; null if none parse.
	 */
	private Location getLastStoredLocation() {
		Location location = null;
		UserLocation userLocation = null;
		
		DataManager tc = new DataManager(getActivity());
		long current_time = (System.currentTimeMillis() / 1000);
		// 60 * 4 * 60 = 14400 seconds, four hours back from now, in the same seconds unit as
		// current_time.
		long start_time = current_time - (60 * 4 * 60);
		long end_time = current_time;
		ArrayList<BlobStore.BlobRecord> arrayList = tc.getSummaries(start_time, end_time, 8L);
		
		for (int i = 0; i < arrayList.size(); i++) {
			BlobStore.BlobRecord blobRecord = arrayList.get(i);
			UserLocation ifitnesLocation = new UserLocation();
			// Records that fail to parse are skipped; on equal times the one found first is kept.
			if (ifitnesLocation.fromBytes(blobRecord.data) == true) {
				if ((userLocation == null) || (ifitnesLocation.time > userLocation.time)) {
					userLocation = ifitnesLocation;
				}
			}
		}
		
		if (userLocation != null) {		
			location = new Location("");
			// Stored times are seconds and Location wants milliseconds: 1000 stored becomes
			// 1000000.
			location.setTime(userLocation.time * 1000L);
			// Accuracy -1 leaves the Location without an accuracy.
			if (userLocation.accuracy != -1) {
				location.setAccuracy((float) userLocation.accuracy);
			}
			location.setLatitude(userLocation.latitude);
			location.setLongitude(userLocation.longitude);
		}
		
		return (location);
	}

	/**
	 * Same search as getLastStoredLocation, but static and taking a Context, so updateLastLocation
	 * can use it without a fragment.
	 */
	private static Location findStoredLocation(Context context) {
		Location location = null;
		UserLocation userLocation = null;

		DataManager tc = new DataManager(context);
		long current_time = (System.currentTimeMillis() / 1000);
		long start_time = current_time - (60 * 4 * 60);
		long end_time = current_time;
		ArrayList<BlobStore.BlobRecord> arrayList = tc.getSummaries(start_time, end_time, 8L);

		for (int i = 0; i < arrayList.size(); i++) {
			BlobStore.BlobRecord blobRecord = arrayList.get(i);
			UserLocation ifitnesLocation = new UserLocation();
			if (ifitnesLocation.fromBytes(blobRecord.data) == true) {
				if ((userLocation == null) || (ifitnesLocation.time > userLocation.time)) {
					userLocation = ifitnesLocation;
				}
			}
		}

		if (userLocation != null) {
			location = new Location("");
			location.setTime(userLocation.time * 1000L);
			if (userLocation.accuracy != -1) {
				location.setAccuracy((float) userLocation.accuracy);
			}
			location.setLatitude(userLocation.latitude);
			location.setLongitude(userLocation.longitude);
		}

		return (location);
	}

	/**
	 * Places a call to contact i with ACTION_CALL. It gives false only when the call permission is
	 * missing. How the call ends is learned through onActivityResult and the phone listener.
	 */
	private boolean callBackupContact(int i) {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			String sIndicate = getString(R.string.al_ui_k_error_phone_permission);
			SOSActivityFragment.this.showDetail(sIndicate);
			return (false);
		}

		ContactItem contactItem = emergencySettings.contacts.get(i);

		String sIndicate = String.format(getString(R.string.al_ui_k_calling_backup), contactItem.name);
		SOSActivityFragment.this.showDetail(sIndicate);
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:" + contactItem.phoneNumber));
		// Started for a result so that returning from the call activity reaches onActivityResult,
		// which schedules the call timeout.
		startActivityForResult(intent, REQUEST_CODE);

		return (true);
	}

	private void unbindSensorService() {
		getActivity().unbindService(serviceConnection);
	}

	/**
	 * Builds the alarm player from the bundled asset but does not prepare it; startCountdown does
	 * that. On any load or play error the player is released and set to null, so the next
	 * countdown builds a new one.
	 */
	private void prepareAlarm() {
		if (mediaPlayer != null) {
			return;
		}

		mediaPlayer = new MediaPlayer();
		try {
			AssetFileDescriptor assetFileDescriptor = getActivity().getAssets().openFd("sos_alarm.mp3");
			mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
					assetFileDescriptor.getLength());
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra) {
					mediaPlayer.release();
					mediaPlayer = null;
					return false;
				}
			});
		} catch (IOException e) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Message text: the custom message, or the built default text if none is set, then the address
	 * when geocoding found one, then a map link. With lat 35.0 and long 139.0 the link ends with
	 * q=35.0,139.0.
	 */
	private String buildSosMessage() {
		String sIndicate = "";

		if (emergencySettings.message.length() > 0) {
			sIndicate = emergencySettings.message;
		} else {
			sIndicate = EmergencySettingFragment.buildSosText(getActivity());
		}

		if (lastAddress != null) {
			String sLocation = "";
			sLocation = String.format(getString(R.string.al_ui_k_location_map), lastAddress);
			sIndicate = sIndicate + " " + sLocation;
		}

		Location location = lastLocation;
		if (location != null) {
			final String URL = "http://maps.google.com/maps?q=";
			sIndicate += " " + Uri.parse(URL + location.getLatitude() + "," + lastLocation.getLongitude());
		}

		return (sIndicate);
	}

	/**
	 * Registers both receivers once; the flag makes repeat calls and the unregister in
	 * onDestroyView match up.
	 */
	private void registerSmsReceivers() {
		if (receiversRegistered) {
			return;
		}
		receiversRegistered = true;

		// These action strings must match the Intents in sendSms's PendingIntents, or no sent
		// report arrives and the SMS chain stalls.
		getActivity().registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT"));
		getActivity().registerReceiver(smsDeliveredReceiver, new IntentFilter("SMS_DELIVERED"));
	}

	/**
	 * Gives false only when the user is not logged in. Otherwise it shows progress and starts the
	 * server alert with the message, location and map link, keeping the returned task so it can be
	 * cancelled.
	 */
	private boolean sendToCareUser(UserInfo ifitnessUser) {
		FitnessPalsSettings fitnessPalsSettings = FitnessPalsSettings.load(getActivity());
		if (fitnessPalsSettings.isLoggedIn() == false) {
			return (false);
		}

		String msg = buildSosMessage();
		String site_url = null;
		Location location = lastLocation;
		if (location != null) {
			final String URL = "http://maps.google.com/maps?q=";
			site_url = URL + location.getLatitude() + "," + lastLocation.getLongitude();
		}

		String str = String.format(getString(R.string.al_ui_k_calling_ifitness), getUserName(ifitnessUser));
		showDetail(str);
		sendTask = FitnessPalsSettings.sendSosAlert(getActivity(), ifitnessUser.uid, msg,
                lastLocation, site_url, ifitnessUser, sendTaskCallback);

		return (true);
	}

	/**
	 * Texts the contact at smsIndex, split into parts. The sent receiver then moves the chain on
	 * after the last part. Gives false only when SMS or phone-state permission is missing.
	 */
	private boolean sendSms() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			String sIndicate = getString(R.string.al_ui_k_error_sms_permission);
			showDetail(sIndicate);
			return (false);
		}

		// MSG_SEND_SMS sets smsIndex and checks it is below the list size before this call.
		ContactItem sosContact = emergencySettings.contacts.get(smsIndex);

		// Every part shares the same two PendingIntents, so each part's report reaches the same
		// receiver, which counts them.
		PendingIntent sentPI = PendingIntent.getBroadcast(getActivity(), 0, new Intent("SMS_SENT"), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(getActivity(), 0, new Intent("SMS_DELIVERED"), 0);

		smsPartCount = 0;
		smsPartSentCount = 0;

		String incidentLocation = buildSosMessage();
		try {
			SmsManager smsManager = SmsManager.getDefault();
			// A text longer than one SMS comes back as several parts, and smsPartCount tells the
			// receiver how many reports to wait for.
			ArrayList<String> messageList = smsManager.divideMessage(incidentLocation);
			smsPartCount = messageList.size();
			ArrayList<PendingIntent> sentIntentList = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveryIntentList = new ArrayList<PendingIntent>();

			for (int iCount = 0; iCount < messageList.size(); iCount ++) {
				sentIntentList.add(iCount, sentPI);
				deliveryIntentList.add(iCount, deliveredPI);
			}
			// Shows part 1 of smsPartCount before any report arrives.
			String sText = String.format(getString(R.string.al_ui_k_sending_sos_message_to), 
					sosContact.name, smsPartSentCount + 1, smsPartCount);
			showDetail(sText);
			smsManager.sendMultipartTextMessage(sosContact.phoneNumber, null, messageList, 
					sentIntentList, deliveryIntentList);
		} catch (Exception ex) {
			// A send that throws (an empty number, say) brings no sent report: the contact counts
			// as failed and the chain moves on to the next one, as after a failed report.
			smsFailed = true;
			postMessage(MSG_SEND_SMS, smsIndex + 1, 0, 100L);
		}

		// Only a missing permission returns false; a send error is handled above, per contact.
		return (true);
	}

	/**
	 * Every chain step goes through here; arg1 carries the index or status the step reads.
	 */
	private void postMessage(int what, int arg1, int arg2, long delay) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		handler.sendMessageDelayed(msg, delay);
	}

	/**
	 * Reports a status to the sensor service only in the message flow and only with the service
	 * bound; false tells MSG_NOTIFY_SERVICE to consider a retry.
	 */
	private boolean notifyService(int status) {
		if (sosMessageFlow == false) {
			return (false);
		}

		SensorService service = sensorService;
		if (service == null) {
			return (false);
		}
		
		service.sendSosEvent(status);
		return (true);
	}

	/**
	 * Ends a run in DONE and shows the outcome from the failure flags. Without a SIM, the SMS and
	 * call failures are always reported.
	 */
	private void finishSos() {
		state = STATE_DONE;

		// Cleared before the view check, so even with the view gone a later sendSos is not
		// blocked.
		sending = false;
		View view = getView();
		if (view == null) {
			return;
		}

		Button sosButton = (Button) view.findViewById(R.id.button_sos);
		if (sosButton == null) {
			return;
		}
		sosButton.setText("SOS");
		view.findViewById(R.id.button_cancel).setVisibility(View.INVISIBLE);

		if (simState != TelephonyManager.SIM_STATE_READY) {
			SOSActivityFragment.this.showIndicator(getString(R.string.al_ui_k_no_sim_card),
					SOSActivityFragment.this.colorError, SOSActivityFragment.this.textSizeSmall,
					Gravity.START);
			smsFailed = true;
			callFailed = true;
		} else {
			SOSActivityFragment.this.showIndicator(null,
					SOSActivityFragment.this.colorNormal, SOSActivityFragment.this.textSizeSmall,
					Gravity.START);
		}

		// With no failure flag set, the indicator shows a string chosen by whether any contact
		// exists, and the detail is cleared.
		if ((smsFailed == false) && (callFailed == false) && (careUserFailed == false)) {
			int sTitle;
			if (emergencySettings.contacts.size() > 0) {
				sTitle = R.string.al_ui_k_error_send_emergency_call;
			} else {
				sTitle = R.string.al_ui_k_error_send_emergency;
			}
			showIndicator(getString(sTitle), colorNormal, textSizeSmall, Gravity.START);
			showDetail(null);
		} else {
			// Joins one string per failure, each followed by a space: with SMS and care-user
			// failures the text is the SMS error, a space, the care-user string, and a space.
			String sText = null;
			if (smsFailed == true) {
				sText = getString(R.string.al_ui_k_error_sms_permission) + " ";
			}
			if (callFailed == true) {
				if (sText == null) {
					sText = getString(R.string.al_ui_k_error_phone_permission) + " ";
				} else {
					sText = sText + getString(R.string.al_ui_k_error_phone_permission) + " ";
				}
			}
			if (careUserFailed == true) {
				if (sText == null) {
					sText = getString(R.string.al_ui_k_alert_ifitness) + " ";
				} else {
					sText = sText + getString(R.string.al_ui_k_alert_ifitness) + " ";
				}
			}
			SOSActivityFragment.this.showDetail(sText);

			// In airplane mode that notice replaces the indicator, and the failure detail stays.
			if (android.provider.Settings.Global.getInt(getActivity().getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
				SOSActivityFragment.this.showIndicator(getString(R.string.al_ui_k_airplane_mode_is_on),
						SOSActivityFragment.this.colorError, SOSActivityFragment.this.textSizeSmall,
						Gravity.START);
			}
		}
	}

	/**
	 * Shows the current count on the SOS button and schedules the next tick; outside COUNTDOWN
	 * nothing is scheduled, which ends the tick chain.
	 */
	private void updateCountdown() {
		if (state != STATE_COUNTDOWN) {
			return;
		}

		Button button = (Button) getView().findViewById(R.id.button_sos);
		if (button == null) {
			return;
		}

		button.setText(Integer.toString(countdown));
		postMessage(MSG_COUNTDOWN, 0, 0, 1000);
	}

	private void unregisterSmsReceivers() {
		if (receiversRegistered == false) {
			return;
		}
		receiversRegistered = false;

		getActivity().unregisterReceiver(smsSentReceiver);
		getActivity().unregisterReceiver(smsDeliveredReceiver);
	}

	/**
	 * Has no effect when the view or text view is absent, so late handler steps can call it after
	 * the view is gone; pt is in sp.
	 */
	private void showIndicator(String text, int color, int pt, int gravity) {
		if (getView() == null)
			return;

		TextView textView = (TextView) getView().findViewById(R.id.textView_indicator);
		if (textView == null)
			return;

		textView.setText(text);
		textView.setTextColor(color);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, pt);
		textView.setGravity(gravity);
	}

	/**
	 * Null clears the detail line.
	 */
	private void showDetail(String text) {
		if (getView() == null) {
			return;
		}

		TextView textView = (TextView) getView().findViewById(R.id.textView_detail_indicator);
		if (textView == null) {
			return;
		}
		textView.setText(text);
	}

	/**
	 * Entry point from outside. It is accepted only from IDLE or DONE. DONE is reset to IDLE
	 * because sendSos in the message flow accepts only IDLE. An unavailable message flow reports
	 * failure after 500 ms instead of sending.
	 */
	void startSos() {
		if ((state != STATE_IDLE) && (state != STATE_DONE)) {
			return;
		}

		state = STATE_IDLE;

		if (sosMessageFlow == true) {
			if (sosStatus == SOS_STATUS_OK) {
				sendSos();
			} else {
				postMessage(MSG_NOTIFY_SERVICE, SOS_STATUS_FAILED, 0, 500);
			}
		} else {
			startCountdown();
		}
	}

	/**
	 * Reached when the emergency call activity returns.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		switch(requestCode) {
			case REQUEST_CODE: {
				// After call to backup phone. 
				if (state != STATE_CALLING) {
					return;
				}
				
				// calling is false if the listener saw ringing or idle, or the call failed; the
				// listener's idle path then moves on, so no timeout is posted.
				if (calling == false) {
					return;
				}

				// Check after 2 seconds whether the call is done.
				postMessage(MSG_CALL_TIMEOUT, callIndex, callState, 2000L);
			}
		}
	}

	/**
	 * Binds the sensor service before the view exists, so it may be connected by the time the
	 * message flow reports.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		bindSensorService();
		return (inflater.inflate(R.layout.fragment_sos, container, false));
	}

	/**
	 * Removes every pending step, cancels the server alert, and restores the volume saved in
	 * onViewCreated before unbinding and unregistering.
	 */
	@Override
	public void onDestroyView() {
		handler.removeMessages(MSG_COUNTDOWN);
		handler.removeMessages(MSG_SEND_SMS);
		handler.removeMessages(MSG_SEND_CARE_USERS);
		handler.removeMessages(MSG_CALL_BACKUP);
		handler.removeMessages(MSG_CALL_TIMEOUT);
		handler.removeMessages(MSG_NOTIFY_SERVICE);

		state = STATE_IDLE;

		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}

		if (sendTask != null) {
			sendTask.cancel(true);
			sendTask = null;
		}

		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);

		unbindSensorService();
		unregisterSmsReceivers();

		super.onDestroyView();
	}

	/**
	 * Acts for any request code. The dialog shows only when both SMS and call are denied; either
	 * one granted starts the countdown.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) && 
				(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)) {
			new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert))
			.setIcon(R.drawable.stat_sys_warning).setTitle(R.string.al_ui_k_trust_notifications_content_failed_title)
			.setMessage(String.format(getString(R.string.al_ui_k_permission_request_message),
					getString(R.string.app_name_emergency))).setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// STATE_PERMISSION makes onResume re-check the permissions when the user comes
					// back from the settings screen.
					state = STATE_PERMISSION;
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.parse("package:" + getActivity().getPackageName()));
					startActivity(intent);
				}
			}).create().show();
		} else {
			// If SMS send or phone call is available, start the countdown.
			startCountdown();
		}
	}

	/**
	 * Only a return from the settings detour does anything here: without SMS and call the run is
	 * marked failed, otherwise the countdown starts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (state == STATE_PERMISSION) {
			// Confirm permission again. 
			if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) && 
					(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)) {
				// If permission is not provided, work as error.
				smsFailed = true;
				callFailed = true;
				SOSActivityFragment.this.finishSos();
			} else {
				// If SMS send or phone call is available, start the countdown.
				startCountdown();
			}
		}
	}

	/**
	 * Sets up a run and starts it: settings, receivers, permissions, location, alarm volume and
	 * buttons. Airplane mode goes to the server path only. Without a SIM and without a network it
	 * stops after the warning.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// In the message flow, a disabled SOS reports DISABLED and an unavailable one reports
		// FAILED, both after 500 ms so the service binding can connect.
		if (sosMessageFlow) {
			if (EmergencySettings.load(getActivity().getApplicationContext()).enabled == false) {
				postMessage(MSG_NOTIFY_SERVICE, SOS_STATUS_DISABLED, 0, 500);
			}
			
			sosStatus = checkSosAvailability();
			if (sosStatus != SOS_STATUS_OK) {
				postMessage(MSG_NOTIFY_SERVICE, SOS_STATUS_FAILED, 0, 500);
			}
		}
		
		EmergencySettings emergencySettings = EmergencySettings.load(getActivity().getApplicationContext());
		// Every handler step reads this field, so it must be set before any step is posted.
		this.emergencySettings = emergencySettings;
		boolean bSOSEnable = emergencySettings.enabled;
		int sosContactCount = emergencySettings.contacts.size();

		// Registered before any send, so the first sent report is not lost.
		registerSmsReceivers();
		
		// Missing permissions are requested here, and then the run is started from
		// onRequestPermissionsResult, not at the end of this method.
		boolean bPermission = checkPermissions();

		FusedLocationProviderClient fusedLocationClient = 
				LocationServices.getFusedLocationProviderClient(getActivity());
		// A stored location serves until the provider answers, and only if nothing was found
		// earlier.
		if (lastLocation == null) {
			lastLocation = getLastStoredLocation();
		}

		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			fusedLocationClient.getLastLocation()
					.addOnSuccessListener(new OnSuccessListener<Location>() {
						@Override
						public void onSuccess(Location location) {
							// A null fix keeps the previous lastLocation, and that one is geocoded
							// instead.
							if (location != null) {
								lastLocation = location;
							}
							if (lastLocation != null) {
								// Resolve the address string
								final double latitude = lastLocation.getLatitude();
								final double longitude = lastLocation.getLongitude();
								final Geocoder geoCoder = new Geocoder(getActivity(), Locale.getDefault());

								// The lookup waits on the network, so it runs off the main thread
								// and the address is posted back through the handler.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											List<Address> location_list = geoCoder.getFromLocation(latitude, longitude, 1);
											if( (location_list != null) && (location_list.size() > 0) ) {
												final Address addresses = location_list.get(0);
												// The handler runs on the main thread, so
												// lastAddress is only written there.
												handler.post(new Runnable() {
													@Override
													public void run() {
														lastAddress = addresses.getAddressLine(0);
													}
												});
											}
										} catch (IOException e) {

										}
									}
								}).start();
							}
						}
					});
		}

		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// The current volume is saved before raising the music stream to its maximum for the
		// alarm; onDestroyView restores it.
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		prepareAlarm();

		((Button) getView().findViewById(R.id.button_sos)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// During the countdown a press skips the remaining ticks and sends now; 0 means
				// the send is already due or started, so the press is ignored. After a finished
				// run a press starts a new countdown. Both turn the message flow off.
				if (state == STATE_COUNTDOWN) {
					sosMessageFlow = false;
					if (countdown == 0) {
						return;
					}
					countdown = 0;
					SOSActivityFragment.this.sendSos();
				} else if (state == STATE_DONE) {
					sosMessageFlow = false;
					startCountdown();
					SOSActivityFragment.this.showDetail(null);
				}
			}
		});
		((Button) getView().findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel zeroes the count so a leftover tick does nothing, releases the alarm,
				// sets IDLE and leaves the screen.
				countdown = 0;
				((Button) getView().findViewById(R.id.button_sos)).setText("SOS");
				// Only a playing player is stopped and released; startCountdown then has to build
				// a new one.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				getView().findViewById(R.id.button_cancel).setVisibility(View.INVISIBLE);
				state = STATE_IDLE;

				SOSActivityFragment.this.getActivity().onBackPressed();
			}
		});

		boolean enabled = android.provider.Settings.Global.getInt(getActivity().getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		// In airplane mode no SMS or call can go out: both are marked failed, and only the server
		// path runs, starting after 100 ms.
		if (enabled) {
			smsFailed = true;
			callFailed = true;
			SOSActivityFragment.this.postMessage(MSG_SEND_CARE_USERS, 0, 0, 100L);
			state = STATE_DONE;

			Button sosButton = (Button) getView().findViewById(R.id.button_sos);
			if (sosButton != null) {
				sosButton.setText("SOS");
			}
			showIndicator(getString(R.string.al_ui_k_airplane_mode_is_on), colorError, textSizeSmall, Gravity.START);
			showDetail(null);
			return;
		}

		telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		simState = telephonyManager.getSimState();
		// Without a ready SIM the warning is shown; with no network either, nothing is started and
		// no phone listener is registered.
		if (simState != TelephonyManager.SIM_STATE_READY) {
			showIndicator(getString(R.string.al_ui_k_no_sim_card), colorError, textSizeSmall, Gravity.START);
			showDetail(null);

			if (CommonUtils.isNetworkConnected(getActivity()) == false) {
				return;
			}
		}
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// With permissions already granted the run starts now: a countdown normally, or a direct
		// send in the message flow when it is available.
		if (bPermission == true) {
			if (sosMessageFlow == false) {
				startCountdown();
			} else {
				if (sosStatus == SOS_STATUS_OK) {
					sendSos();
				}
			}
		}
	}
}
