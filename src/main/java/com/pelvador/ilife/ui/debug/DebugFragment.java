/*
 * Hosts a debug screen with buttons that run manual test actions: wiping the logged-in user's
 * server data, sending a test command, opening login, resetting a stored terms flag, clearing
 * workout links from plans, uploading typed form fields, placing a call, sending a help SMS,
 * opening the SOS and share screens, and broadcasting an event. onCreateView inflates the layout
 * and asynchronously caches the device's last location in lastLocation, which the SMS handler
 * reads later. onViewCreated wires the listeners. Results from launched activities return through
 * onActivityResult, where a request-303 result carrying a content URI is resolved to a file and
 * passed to shareToInstagram.
 */
package com.pelvador.ilife.ui.debug;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.pelvador.ilib.FitnessPalsSettings;
import com.pelvador.ilib.net.v2.ApiRequest;
import com.pelvador.ilib.net.v2.UserApiRequest;
import com.pelvador.ilib.net.v2.ApiResponse;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.EventRecord;
import com.pelvador.ilib.storage.TrainingPlan;
import com.pelvador.ilib.service.EventLoggerService;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;
import com.pelvador.ilife.ui.history.WorkoutShareActivity;
import com.pelvador.ilife.ui.pals.MALoginActivity;
import com.pelvador.ilife.ui.pals.UploadActivityTask;
import com.pelvador.ilife.ui.sos.SOSActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DebugFragment
        extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = DebugFragment.class.getSimpleName();

    private View rootView;
    /**
     * Created in every onCreateView and used only there to ask for the last known location.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * Written by the success callback in onCreateView. It stays null when no location permission
     * was granted or no fix is cached, and the SMS handler then sends its message without
     * coordinates.
     */
    private Location lastLocation;

    /**
     * Attaches an empty arguments bundle; nothing in this class reads arguments back.
     */
    public static DebugFragment newInstance() {
        DebugFragment fragment = new DebugFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Treats the string as a package name. The result is true only when PackageManager resolves
     * that package, and NameNotFoundException maps to false.
     */
    private boolean isAppInstalled(String uri, Context context) {
        boolean app_installed = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            if (info != null)
                app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Shows a toast and stops when the target package is missing. Otherwise it sends an
     * ACTION_SEND image intent pinned to that package, so only that app receives the stream URI.
     */
    private void shareToInstagram(Uri uri) {
        boolean install = isAppInstalled("com.instagram.android", getContext());

        if (install == false) {
            Toast.makeText(getContext(), "Instagram is not install.", Toast.LENGTH_LONG).show();
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setPackage("com.instagram.android");
            startActivity(shareIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1110) {
            Log.d(TAG, "BindCareWizardActivity.REQUEST_LOGIN -> " + resultCode);
        } else if (requestCode == 303) {
            if ((data != null) && (data.getData() != null)) {
                // Reads the legacy DATA column from the first row of the query to get the image's
                // filesystem path.
                String[] filePath = { MediaStore.Images.Media.DATA };
                Cursor cursor = getActivity().getContentResolver().query(data.getData(), filePath, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                cursor.close();
                File file = new File(imagePath);
                Uri uri = null;
                // From API 23 the file is exposed through the app's FileProvider authority as a
                // content URI; older releases pass a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    uri = FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                shareToInstagram(uri);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Log.v(TAG, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        rootView = inflater.inflate(R.layout.fragment_debug, container, false);
        // The last-location lookup runs only when at least one of fine, background or coarse
        // location permission is granted. With none granted, lastLocation keeps its previous
        // value.
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        if (
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Runs later, after the view is returned. The location can be null when the
                    // provider has no cached fix.
                    DebugFragment.this.lastLocation = location;
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // Casts the host to MainActivity to reset the action bar, so hosting this fragment in any
        // other activity throws ClassCastException here.
        Log.v(TAG, "onResume");
        ((MainActivity) getActivity()).updateActionBar(false, "");
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.v(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        ((Button) getActivity().findViewById(R.id.btnDeleteDataAndClose)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires a logged-in session; otherwise only a toast is shown and no thread
                // starts.
                if (FitnessPalsSettings.load(getActivity()).isLoggedIn() == false) {
                    Toast.makeText(getActivity(), "Not login!", Toast.LENGTH_LONG).show();
                    return;
                }
                // The activity is captured before the background thread starts. Every toast goes
                // through runOnUiThread so it appears on the main thread, whatever thread runs the
                // callback.
                Context ctx = getActivity();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // deleteAllFiles only builds the request. A null return means nothing was
                        // built, and that case is reported by toast instead of being sent.
                        ApiRequest request = UserApiRequest.deleteAllFiles(new ApiRequest.ResponseCallback() {
                            @Override
                            public void onCompleted(ApiResponse response) {
                                if (response.getError() == null) {
                                    if (ctx instanceof Activity) {
                                        ((Activity) ctx).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(ctx, "ICU_newDeleteAllDataRequest OK", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } else {
                                    // Puts the server result code into the toast text, e.g. a
                                    // resultCode of 5 gives "ICU_newDeleteAllDataRequest Error =
                                    // 5".
                                    final String message = String.format("ICU_newDeleteAllDataRequest Error = %d", response.getError().resultCode);
                                    if (ctx instanceof Activity) {
                                        ((Activity) ctx).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        if (request != null) {
                            request.send();
                        } else {
                            if (ctx instanceof Activity) {
                                ((Activity) ctx).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ctx, "ICU_newDeleteAllDataRequest = null", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                });
                thread.start();
            }
        });

        ((Button) getActivity().findViewById(R.id.btnTestGcm)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTestEvent();
            }
        });

        ((Button) getActivity().findViewById(R.id.btnNCULogin)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent loginIntent = new Intent(getActivity(), MALoginActivity.class);
                // Request code 1110 routes the login result to the logging branch of
                // onActivityResult.
                startActivityForResult(loginIntent, 1110);
            }
        });

        ((Button) getActivity().findViewById(R.id.btnRestoreTerms)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes false to the terms-agreement key with a synchronous commit, so the next
                // read of that key sees false until it is set again.
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                boolean MA_AGREE_TERM_OF_USED = mPrefs.getBoolean("MA_AGREE_TERM_OF_USED", false);
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putBoolean("MA_AGREE_TERM_OF_USED", false);
                ed.commit();
            }
        });

        ((Button) getActivity().findViewById(R.id.WxCaretest)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        ((Button) getActivity().findViewById(R.id.PauseDays)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getDays returns the list of plans to scan; each plan that matches is reloaded in
                // full with getDayStats before its items are edited.
                DataManager dataManager = new DataManager(getContext());

                ArrayList<TrainingPlan> days = dataManager.getDays();

                for (int day_index = 0; day_index < days.size(); day_index++) {
                    TrainingPlan day = days.get(day_index);

                    // Only days with status 1 are changed; every sport in every day of that plan
                    // gets workout begin time 0 (no workout linked) and the whole plan is written back under its own id.
                    if (day.getStatus() == 1) {
                        // Edits the reloaded copy, not the list entry, because only the full plan
                        // carries the day items that updateDay stores.
                        TrainingPlan info = dataManager.getDayStats(day.getId());

                        ArrayList<TrainingPlan.DayData> tm_days = info.getDayItems();
                        for (int tm_day_index = 0; tm_day_index < tm_days.size(); tm_day_index++) {
                            TrainingPlan.DayData tm_day = tm_days.get(tm_day_index);

                            for (int sport_index = 0; sport_index < tm_day.items.size(); sport_index++) {
                                tm_day.items.get(sport_index).workoutBgnTime = 0L;
                            }
                        }

                        dataManager.updateDay(info.getId(), info);
                    }
                }
            }
        });

        EditText text_uID = ((EditText) rootView.findViewById(R.id.etUploadHost));
        // Prefills the host field with the current Unix time in whole seconds, e.g. 5500 ms
        // becomes "5".
        long currentDay = System.currentTimeMillis() / 1000L;
        text_uID.setText(String.valueOf(currentDay));

        Button btnUpload = (Button) getActivity().findViewById(R.id.uploadHistory);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadFormData();
            }
        });

        // Enabled only if the user is logged in when the view is created. uploadFormData disables
        // the button while its task runs and re-enables it from the result callback.
        btnUpload.setEnabled(FitnessPalsSettings.load(getActivity()).isLoggedIn());

        ((Button) getActivity().findViewById(R.id.makeCall)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "btnMakeCall.onClick()");
                String phone_number = ((EditText) getActivity().findViewById(R.id.etPhone)).getText().toString();

                // ACTION_CALL dials at once instead of opening the dialer, which needs the
                // CALL_PHONE permission at runtime. The state label is updated before the call
                // activity starts.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phone_number));

                ((TextView) rootView.findViewById(R.id.CallState)).setText("Call State: Calling ..." + phone_number);

                startActivity(intent);
            }
        });

        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(
                Context.TELEPHONY_SERVICE
        );
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);


        ((Button) getActivity().findViewById(R.id.btnSendSMS)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "btnSendSMS.onClick()");
                String phone_number = ((EditText) getActivity().findViewById(R.id.etPhone)).getText().toString();
                // The base text is always sent. When lastLocation is set, a maps link with
                // "lat,lng" is appended, e.g. 25.0 and 121.5 give saddr=25.0,121.5.
                String message = "Please Help Me !! ";
                if (lastLocation != null) {
                    double lat = lastLocation.getLatitude();
                    double lng = lastLocation.getLongitude();
                    // Reverse geocoding asks for at most one address. An IOException is only
                    // logged, and the SMS still goes out with the coordinates link.
                    Geocoder mGeocoder = new Geocoder(getActivity(), Locale.getDefault());
                    try {
                        List<Address> addresses = mGeocoder.getFromLocation(lat, lng, 1);
                        if ((addresses != null) && (addresses.size() > 0)) {
                            Address fetchedAddress = addresses.get(0);
                            fetchedAddress.getAddressLine(0);
                        }
                    } catch (IOException e) {
                        Log.v(TAG, e.getLocalizedMessage());
                    }
                    Uri uri = Uri.parse("http://maps.google.com/maps?saddr=" + lat + "," + lng);
                    message += uri;
                }
                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    // divideMessage splits text that is longer than one SMS into parts, so
                    // sendMultipartTextMessage can deliver them as one message. Exceptions from
                    // building or sending are caught here.
                    ArrayList<String> parts = smsManager.divideMessage(message);
                    smsManager.sendMultipartTextMessage(phone_number, null, parts, null, null);
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
            }
        });

        ((Button) getActivity().findViewById(R.id.btnSOS)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "btnSOS.onClick()");
                // Opens SOSActivity with 0 under the "key" extra.
                Intent intent = new Intent(getActivity(), SOSActivity.class);
                intent.putExtra("key", 0);
                startActivity(intent);
            }
        });

        ((Button) getActivity().findViewById(R.id.add_event_data)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Broadcasts a bare EventRecord with only its type set, 99, through
                // EventLoggerService.
                EventRecord event = new EventRecord();

                event.setType(99L);

                EventLoggerService.sendEventBroadcast(getContext(), event);
            }
        });

        ((Button) getActivity().findViewById(R.id.btnWorkoutShare)).setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens WorkoutShareActivity with workout_id -1 in its extras bundle.
                Intent shareIntent = new Intent(getActivity(), WorkoutShareActivity.class);

                Bundle bundle = new Bundle();
                bundle.putInt("workout_id", -1);

                shareIntent.putExtras(bundle);
                getActivity().startActivity(shareIntent);
            }
        });
    }

    /**
     * Sends the command "test" through sendCommandTask for the id parsed from the literal "26821",
     * with an anonymous callback that overrides nothing.
     */
    private void sendTestEvent() {
        String regToken = ((EditText) rootView.findViewById(R.id.test_reg_token)).getText().toString();

        FitnessPalsSettings.sendCommandTask(getContext(), Long.valueOf("26821"), "test", "", null, null, new FitnessPalsSettings.SendGcmTask.SendCallback() {
        });
    }

    /**
     * Collects the seven upload fields in a fixed order, host first and content last, and that
     * order becomes the task's varargs. The upload button stays disabled until the task reports a
     * result.
     */
    private void uploadFormData() {
        String strUploadHost = ((EditText) rootView.findViewById(R.id.etUploadHost)).getText().toString();
        String strUploadType = ((EditText) rootView.findViewById(R.id.etUploadType)).getText().toString();
        String strUploadMfg = ((EditText) rootView.findViewById(R.id.etUploadMfg)).getText().toString();
        String strUploadModel = ((EditText) rootView.findViewById(R.id.etUploadModel)).getText().toString();
        String strUploadUserID = ((EditText) rootView.findViewById(R.id.etUploadUserID)).getText().toString();
        String strUploadDevice = ((EditText) rootView.findViewById(R.id.etUploadDevice)).getText().toString();
        String strUploadContent = ((EditText) rootView.findViewById(R.id.etUploadContent)).getText().toString();

        Button btnUpload = (Button) getActivity().findViewById(R.id.uploadHistory);
        btnUpload.setEnabled(false);

        AsyncTask<String, Void, Integer> uploadTask = new UploadActivityTask(getActivity(), new UploadActivityTask.ResultCallback() {
            @Override
            public void onResult(int result) {
                // The callback can fire after the fragment detaches. A null activity then skips
                // both the toast and re-enabling the button.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                // Shows the task's integer result, e.g. a result of 200 gives "Upload Result =
                // 200".
                Toast.makeText(activity, String.format("Upload Result = " + result), Toast.LENGTH_LONG).show();
                Button btnUpload = (Button) activity.findViewById(R.id.uploadHistory);
                btnUpload.setEnabled(true);
            }
        });

        // From Honeycomb on, the thread pool executor lets this upload run alongside other
        // AsyncTasks instead of waiting behind them on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strUploadHost, strUploadType, strUploadMfg, strUploadModel, strUploadUserID, strUploadDevice, strUploadContent);
        } else {
            uploadTask.execute(strUploadHost, strUploadType, strUploadMfg, strUploadModel, strUploadUserID, strUploadDevice, strUploadContent);
        }
    }
}
