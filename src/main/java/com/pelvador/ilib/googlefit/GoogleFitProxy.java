/*
 * Uploads batches of watch activity records and single weight entries to Google Fit, and drives
 * the Google sign-in and Fit permission flow. startSync checks permissions and, when they are
 * granted, starts an AddFitnessDataThread. That thread deletes all Fit data in the batch's time
 * span and then inserts one session built by buildInsertRequest, polling a flag until the
 * asynchronous tasks report back. writeWeight starts a SetWeightThread that removes this app's
 * weights for that calendar day and inserts the new one. Both worker threads run their work inside
 * the static syncLock, so uploads and weight writes run one after another. connect, retryConnect,
 * requestAuthorization and onActivityResult hand control to each other through request codes 1 and
 * 3, and report outcomes to the two CountListeners.
 */
package com.pelvador.ilib.googlefit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import app.util.CurrentActivity;

import app.log.Logger;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.service.ResultListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Bridges the watch's activity records and weight entries to Google Fit. It handles Google
 * sign-in, the Fit permission request, batch uploads and weight writes. Results come back through
 * CountListener, Callback and FlagListener. Sign-in and permission results are delivered to
 * onActivityResult under request code 1 (sign-in) or 3 (Fit permissions).
 */
public class GoogleFitProxy {

	/**
	 * Only printed in the worker threads' log lines; nothing in this class assigns it.
	 */
	private static int logSequence = -1;
	private final String logTag		= GoogleFitProxy.class.getSimpleName();
	private final String dateFormatPattern	= "yyyy.MM.dd HH:mm:ss";
	private final String appName			= "i-gotU Life";
	private final int defaultTimeoutMs		= 5000;	// (5) seconds
	private final int requestCodeAuth		= 5005;
	private final int stateIdle			= 100;
	private final int stateRunning		= 101;

	private boolean verified			= false;
				
	/**
	 * Static, so it is shared by every proxy instance: an upload and a weight write from different
	 * instances still wait for each other.
	 */
	private static Object syncLock			= new Object();

	private boolean pendingInsert			= false;
	private boolean pendingWrite			= false;
	/**
	 * Cleared through setSyncInProgress when an upload finishes or is abandoned; subclasses can
	 * observe that through the protected setter.
	 */
	private boolean syncInProgress		= false;

	/**
	 * startSync sets this to stateRunning, and the upload thread sets it back to stateIdle as soon
	 * as it holds syncLock.
	 */
	private int syncState				= stateIdle;

	/**
	 * Both CountListeners receive onStart and onStop from onActivityResult. Either may be null,
	 * and each is checked before every call.
	 */
	private CountListener primaryListener	= null;
	private CountListener secondaryListener	= null;
	private ResultListener resultListener			= null;
	private Callback callback				= null;
	Context context						= null;
	/**
	 * Created by connect when there is no signed-in account, or by requestAuthorization.
	 * requestAuthorization uses whether it is non-null to pick its branch, and the revoke path
	 * calls revokeAccess on it.
	 */
	public GoogleSignInClient signInClient		= null;
	private boolean autoConnect			= true;
	/**
	 * Set to true only by requestAuthorization, which makes sure signInClient exists first. A
	 * RESULT_OK for code 1 then revokes access instead of reconnecting. connect and every non-OK
	 * code 1 result reset it.
	 */
	private boolean revokeRequested		= false;
	private boolean fitEnabled			= true;
	private DataPoint lastPoint			= null;

	/**
	 * Calls connect right away, so constructing the proxy can already launch the sign-in or
	 * permission screen if an activity is current.
	 */
	public GoogleFitProxy(Context context) {
		this.context = context;
		connect();
	}

	/**
	 * Covers every data type and every session in the interval, so the insert that follows
	 * replaces whatever was stored there. Times are epoch milliseconds.
	 */
	private DataDeleteRequest buildDeleteRequest(long start_time, long end_time) {

		DataDeleteRequest request = new DataDeleteRequest.Builder()
				.setTimeInterval(start_time, end_time, MILLISECONDS)
				.deleteAllData()
				.deleteAllSessions()
				.build();

		return request;
	}

	// In each session, insert multiple datasets. Each data point has its own start time and end time.
	private SessionInsertRequest buildInsertRequest(RecordBatch thisSession) {

		// The session runs from the start of the first record to the end of the last record.
		long count			= thisSession.getRecords().size();
		// Indexes 0 and count-1 throw on an empty batch; the upload thread checks for zero records
		// before calling this. The span assumes records are ordered by time.
		long start_time		= thisSession.getRecords().get(0).getStartTime();             // utc time
		long end_time		= thisSession.getRecords().get((int)(count - 1)).getEndTime(); // utc time

		int step_count		= 0;
		int i				= 0;

		Calendar startCal	= Calendar.getInstance();
		Calendar endCal	= Calendar.getInstance();

		ArrayList<ActivityRecord> records = thisSession.getRecords();
		int numRecords = records.size();

		// dataset -- TYPE_STEP_COUNT_DELTA
		DataSource ds_steps = new DataSource.Builder()
			.setAppPackageName(this.context)
			.setDataType(DataType.TYPE_STEP_COUNT_DELTA)
			.setStreamName(logTag + " - step count")
			.setType(DataSource.TYPE_RAW)
			.build();
		// One step point per record, spanning that record's start and end. getSteps is cast to
		// int.
		DataSet dataSet_steps = DataSet.create(ds_steps);
		for (i = 0; i < numRecords; i++) {
			ActivityRecord activityrecord = records.get(i);
			step_count = (int)activityrecord.getSteps();
			DataPoint dataPoint_steps = dataSet_steps.createDataPoint().setTimeInterval(activityrecord.getStartTime(), activityrecord.getEndTime(), MILLISECONDS);
			dataPoint_steps.getValue(Field.FIELD_STEPS).setInt(step_count);
			try {
				// DataSet.add throws IllegalArgumentException when it rejects a point. The point
				// is logged and dropped, and the loop carries on with the next record.
				dataSet_steps.add(dataPoint_steps);
			} catch (IllegalArgumentException e) {
				Logger.warn(logTag, e.getMessage());
			}
		}

		// dataset -- TYPE_CALORIES_EXPENDED
		DataSource ds_calories 			= new DataSource.Builder()
			.setAppPackageName(this.context)
			.setDataType(DataType.TYPE_CALORIES_EXPENDED)
			.setStreamName(logTag + " - calories consumed")
			.setType(DataSource.TYPE_RAW)
			.build();
		DataSet dataSet_calories 			= DataSet.create(ds_calories);
		for (i = 0; i < numRecords; i++) {
			ActivityRecord activityrecord = records.get(i);

			DataPoint dataPoint_calories = dataSet_calories.createDataPoint().setTimeInterval(activityrecord.getStartTime(), activityrecord.getEndTime(), MILLISECONDS);
			// The stored value is divided by 1000 before writing; for example, a record holding
			// 2500 is written as 2.5.
			dataPoint_calories.getValue(Field.FIELD_CALORIES).setFloat( activityrecord.getCalories() / 1000.0f );
			try {
				dataSet_calories.add(dataPoint_calories);
			} catch (IllegalArgumentException e) {
				Logger.warn(logTag, e.getMessage());
			}
		}

		// dataset -- TYPE_DISTANCE_DELTA
		DataSource ds_distance 			= new DataSource.Builder()
			.setAppPackageName(this.context)
			.setDataType(DataType.TYPE_DISTANCE_DELTA)
			.setStreamName(logTag + " - distance delta")
			.setType(DataSource.TYPE_RAW)
			.build();
		DataSet dataSet_distance 			= DataSet.create(ds_distance);
		for (i = 0; i < numRecords; i++) {
			ActivityRecord activityrecord = records.get(i);
			DataPoint dataPoint = dataSet_distance.createDataPoint().setTimeInterval(activityrecord.getStartTime(), activityrecord.getEndTime(), MILLISECONDS);
			// Distance is narrowed to float. Rejected points are logged and skipped, as in the
			// loops above.
			dataPoint.getValue(Field.FIELD_DISTANCE).setFloat((float) activityrecord.getDistance());
			try {
				dataSet_distance.add(dataPoint);
			} catch (IllegalArgumentException e) {
				Logger.warn(logTag, e.getMessage());
			}
		}

		// dataset -- TYPE_HEART_RATE_BPM
		DataSource ds_heartrate 		= new DataSource.Builder()
			.setAppPackageName(this.context)
			.setDataType(DataType.TYPE_HEART_RATE_BPM)
			.setStreamName(logTag + " - heart rate bpm")
			.setType(DataSource.TYPE_RAW)
			.build();
		DataSet dataSet_heartrate 		= DataSet.create(ds_heartrate);
		for (i = 0; i < numRecords; i++) {
			ActivityRecord activityRecord = records.get(i);
			for (ActivityRecord.HeartRateSample heartRateSample : activityRecord.getHeartRates()) {
				// Samples whose end is not after their start are skipped before a point is
				// created; for example, start 1000 and end 1000 is dropped.
				if (heartRateSample.startTime >= heartRateSample.endTime)
					continue;
				DataPoint dataPoint = dataSet_heartrate.createDataPoint().setTimeInterval(heartRateSample.startTime, heartRateSample.endTime, MILLISECONDS);
				dataPoint.getValue(Field.FIELD_BPM).setFloat(heartRateSample.bpm);
				try {
					dataSet_heartrate.add(dataPoint);
				} catch (IllegalArgumentException e) {
					Logger.warn(logTag, e.getMessage());
				}
			}
		}

		// dataset -- TYPE_ACTIVITY_SEGMENT
		DataSource ds_activity = new DataSource.Builder()
				.setAppPackageName(this.context.getPackageName())
				.setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
				.setStreamName(appName + "-activity segments")
				.setType(DataSource.TYPE_RAW)
				.build();
		// This stream is named after appName rather than logTag, and its source is keyed by the
		// package name string.
		DataSet dataSet_activity = DataSet.create(ds_activity);

		for (i = 0; i < numRecords; i++) {
			ActivityRecord activityRecord = records.get(i);

			DataPoint dataPoint = dataSet_activity.createDataPoint().setTimeInterval(activityRecord.getStartTime(), activityRecord.getEndTime(), MILLISECONDS);

			// record types: 0 = other, 1 = running, 2 = walking; any other type leaves the activity unset
			switch (activityRecord.getType()) {
				case 2:
					dataPoint.getValue(Field.FIELD_ACTIVITY).setActivity( FitnessActivities.WALKING );
					break;

				case 1:
					dataPoint.getValue(Field.FIELD_ACTIVITY).setActivity( FitnessActivities.RUNNING );
					break;

				case 0:
					dataPoint.getValue(Field.FIELD_ACTIVITY).setActivity( FitnessActivities.OTHER );
					break;
			}
			// A record whose type matched no case reaches add with no activity value, and is
			// logged if add rejects it.
			try {
				dataSet_activity.add(dataPoint);
			} catch (IllegalArgumentException e) {
				Logger.warn(logTag, e.getMessage());
			}
		}

		// build a session and add the values provided above
		int randomInt = (int) (Math.random() * 1000.0 + 1.0);

		// The identifier joins start, end and a random value. Math.random() gives [0,1); times
		// 1000 plus 1, then truncated, this yields 1 to 1000. For example, start 1000 and end 5000
		// could give "1000-5000-37", so repeated uploads of one span normally get different ids.
		Session session = new Session.Builder()
			.setName(appName)
			.setDescription(thisSession.getLabel())
			.setIdentifier(start_time + "-" + end_time + "-" + randomInt)
			.setStartTime(start_time, MILLISECONDS)
			.setEndTime(end_time, MILLISECONDS)
			.build();

		SessionInsertRequest request = null;
		try {
			SessionInsertRequest.Builder builder = new SessionInsertRequest.Builder();
			builder.setSession(session);

			// Empty data sets are left out. For example, a batch with no heart-rate samples, or
			// only zero-length ones, adds just the other four sets.
			if( dataSet_steps.isEmpty() == false ) {
				builder.addDataSet(dataSet_steps);
			}

			if( dataSet_calories.isEmpty() == false ) {
				builder.addDataSet(dataSet_calories);
			}

			if( dataSet_distance.isEmpty() == false ) {
				builder.addDataSet(dataSet_distance);
			}

			if( dataSet_heartrate.isEmpty() == false ) {
				builder.addDataSet(dataSet_heartrate);
			}

			if( dataSet_activity.isEmpty() == false ) {
				builder.addDataSet(dataSet_activity);
			}

			// If building throws, the exception is swallowed and request stays null; the caller
			// treats null as "nothing to upload" and ends the sync.
			request = builder.build();
		} catch (Exception e) {
		}

		return request;
	}

	/**
	 * Stores the callback for the worker thread, so it must be non-null. Without Fit permissions,
	 * the batch is not uploaded and the sign-in or permission flow is restarted through
	 * retryConnect. With permissions, the upload runs on a new thread and this method returns at
	 * once.
	 */
	public void startSync( RecordBatch sessionRecords, Callback listener) {
		this.syncState = stateRunning;
		callback = listener;
		if (!hasFitPermissions()) {
			retryConnect();
		} else {
			AddFitnessDataThread addFitnessDataThread = new AddFitnessDataThread();
			addFitnessDataThread.session = sessionRecords;
			addFitnessDataThread.start();
		}
	}

	class AddFitnessDataThread extends Thread {
		/**
		 * Set by startSync before start(); run reads it only after taking syncLock.
		 */
		private RecordBatch session = null;

		public void run() {

			// Replace the fitness data in the batch's time range with the batch's records.
			synchronized (syncLock) {
				// Used only to log how long the whole upload took.
				long startTime = System.currentTimeMillis();
				long start_time 				= 0;  // utc
				long end_time 					= 0;  // utc
				int numSessionRecords			= 0;
				DataDeleteRequest infoToDelete	= null;

				syncState = stateIdle;
				// Permissions are checked again because they can change between startSync and the
				// moment this thread gets the lock.
				if (!hasFitPermissions()) {
					setSyncInProgress( false );
					callback.onResult();
					return;
				}

				ArrayList<ActivityRecord> records = session.getRecords();
				numSessionRecords = records.size();
				// Every early exit in this block clears the in-progress flag and calls the
				// callback exactly once.
				if (numSessionRecords == 0) {
					setSyncInProgress( false );
					callback.onResult();
					return;
				}

				// The span runs from the first record's start to the last record's end, the same
				// span buildInsertRequest gives the session.
				start_time = records.get(0).getStartTime();
				end_time = records.get( numSessionRecords - 1 ).getEndTime();

				// nothing to sync for an empty time range
				if( end_time <= start_time ) {
					setSyncInProgress(false);
					callback.onResult();
					return;
				}

				// get the info to delete before adding the new info
				infoToDelete = buildDeleteRequest( start_time, end_time);
				if( infoToDelete == null ) {
					setSyncInProgress(false);
					callback.onResult();
					return;
				}

				// build the insert request before anything is deleted
				final SessionInsertRequest insertRequest = buildInsertRequest(session);
				// The insert request is built before the delete runs, so a batch that cannot be
				// built leaves the existing Fit data untouched.
				if (insertRequest == null) {
					setSyncInProgress(false);
					callback.onResult();
					return;
				}

				GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount( context );
				// Without a signed-in account the thread leaves without calling the callback or
				// changing the in-progress flag.
				if (lastAccount == null) {
					return;
				}

				// delete
				Logger.debug(logTag, "[DEV] - GoogleFitAddFitnessDataThread() ==> deleteData");

				// A one-element array lets the anonymous listeners, which need a final reference,
				// clear the flag that this thread polls below.
				final boolean[] lock = { true };

				// The insert starts only from the delete's success listener, so the delete cannot
				// remove the newly inserted session.
				Fitness.getHistoryClient(GoogleFitProxy.this.context, lastAccount)
					.deleteData(infoToDelete)
					.addOnSuccessListener(
							new OnSuccessListener() {
								@Override
								public void onSuccess(Object obj) {

									// add the session with the insert request built above
									SessionInsertRequest infoToAdd = insertRequest;
									if (infoToAdd == null) {
										setSyncInProgress(false);
										callback.onResult();
										return;
									}

									// If the account has disappeared, nothing releases lock[0], so
									// the worker waits out the full polling limit.
									GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount( GoogleFitProxy.this.context );
									if (signInAccount == null) {
										Logger.debug(logTag, "[DEV] - GoogleFitAddFitnessDataThread()::onSuccess() ==> (getLastSignedInAccount == null)");
										return;
									}

									// insert
									Logger.debug(logTag, "[DEV] - GoogleFitAddFitnessDataThread()::onSuccess() ==> insertSession >>>");
									Fitness.getSessionsClient(GoogleFitProxy.this.context, signInAccount)
										.insertSession(infoToAdd)
										.addOnSuccessListener(new OnSuccessListener() {
											@Override
											public void onSuccess(Object obj) {
												// On success the in-progress flag is cleared and the
												// callback is called. On failure the callback is
												// called but the flag is left alone.
												setSyncInProgress( false );
												callback.onResult();
												lock[0] = false;
											}
										})
										.addOnFailureListener(new OnFailureListener() {
											@Override
											public void onFailure(@NonNull Exception e) {
												// Clearing lock[0] here lets the waiting worker
												// leave its loop as soon as the insert fails.
												callback.onResult();
												lock[0] = false;
											}
										});
									Logger.debug(logTag, "[DEV] - GoogleFitAddFitnessDataThread()::onSuccess() ==> insertSession <<<");
								}
							}

					).addOnFailureListener(
							new OnFailureListener() {
								@Override
								public void onFailure(@NonNull Exception e) {
									Logger.error(logTag, "[DEV] - GoogleFitAddFitnessDataThread() - deleteData - onFailure()", e);
									// A failed delete releases the wait without inserting anything,
									// clears the in-progress flag and calls the callback.
									setSyncInProgress(false);
									callback.onResult();
									lock[0] = false;
								}
							});

				// 600 polls of 100 ms gives up to 60 s. An interrupted sleep is ignored but still
				// counts as a poll. After the limit the thread releases syncLock even if the Fit
				// tasks are still running, and their listeners may fire later.
				int waitCounts = 600; /* up to 60 seconds */
				while(lock[0]) {
					try {
						Thread.sleep(100, 0);
					} catch (InterruptedException e) {
					}

					waitCounts--;
					if( waitCounts <= 0 )
						break;
				}

				// Elapsed time is logged whether the loop ended through a listener or by timing
				// out.
				long endTime = System.currentTimeMillis();
				Logger.debug(logTag, "[DEV] - " + "using time: " + ((double)(endTime-startTime) / 1000.0f) + " (sec)");
				Logger.debug(logTag, "[DEV] - GoogleFitAddFitnessDataThread() [" + logSequence + "] " + "--- COMPLETE <<<");
			}
		}
	}

	/**
	 * With the secondary listener cleared, onActivityResult only notifies the primary listener.
	 */
	public void clearSecondaryListener() {
		this.secondaryListener = null;
	}

	public void setResultListener(ResultListener listener) {
		this.resultListener = listener;
	}

	public void setSecondaryListener( CountListener listener ) {
		this.secondaryListener = listener;
	}

	public void setPrimaryListener( CountListener listener ) {
		this.primaryListener = listener;
	}

	/**
	 * writeWeight fills startTime, weight and listener before start(); run reads them while
	 * holding syncLock.
	 */
	class SetWeightThread extends Thread {
		private long startTime;
		private float weight;
		private FlagListener listener;

		/**
		 * Writes one weight point with start equal to end, that is, a single instant. It returns
		 * true only if the success listener ran before polling stopped.
		 */
		private boolean insertWeight(long start_time, float weight, int maxCount) {
			DataSource weight_datasource = new DataSource.Builder()
				.setAppPackageName(context)
				.setDataType(DataType.TYPE_WEIGHT)
				.setStreamName(logTag + " - weight")
				.setType(DataSource.TYPE_RAW)
				.build();
			DataSet.Builder builder = DataSet.builder(weight_datasource);
			// Both ends of the interval are start_time, so the point marks one instant rather than
			// a range.
			DataPoint weight_dataPoint = DataPoint.builder(weight_datasource)
				.setTimeInterval(start_time, start_time, MILLISECONDS)
				.build();
			weight_dataPoint.getValue(Field.FIELD_WEIGHT).setFloat(weight);
			builder.add(weight_dataPoint);
			DataSet weight_dataSet = builder.build();

			GoogleSignInAccount lastAcct = GoogleSignIn.getLastSignedInAccount( context );
			if (lastAcct == null) {
				Logger.debug(logTag, "blockingAddWeight() ==> (getLastSignedInAccount == null)");
				return false;
			}

			Logger.debug(logTag, "blockingAddWeight() ==> insertData >>>");
			final boolean[] lock = { true };
			final boolean[] inserted = { false };

			Fitness.getHistoryClient( context, lastAcct )
				.insertData(weight_dataSet)
				.addOnSuccessListener(
					new OnSuccessListener() {
						@Override
						public void onSuccess(Object o) {
							Logger.debug(logTag, "insertData - onSuccess()");
							// Only success sets this; the complete listener below releases the
							// wait whether the insert succeeded or failed.
							inserted[0] = true;
						}
					}
				)
				.addOnFailureListener(
					new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							Logger.error(logTag, "insertData - onFailure()", e);
							lock[0] = false;
						}
					}
				)
				.addOnCompleteListener(
					new OnCompleteListener() {
						@Override
						public void onComplete(@NonNull Task task) {
							Logger.debug(logTag, "insertData - onComplete()");
							// onComplete runs after either outcome, so the poll loop also ends
							// after a failure.
							lock[0] = false;
						}
					}
				);

			// 50 polls × 100 ms gives a wait of up to 5 s. The method returns true only if the
			// insert succeeded within the wait. It returns false on failure, on timeout, or when
			// there is no signed-in account.
			int waitCounts = 50;
			while(lock[0]) {
				try {
					Thread.sleep(100, 0);
				} catch (InterruptedException e) {
				}

				waitCounts--;
				if( waitCounts <= 0 )
					break;
			}

			Logger.debug(logTag, "blockingAddWeight() ==> insertData <<<");

			return inserted[0];
		}

		/**
		 * Reads the TYPE_WEIGHT points in the range, then starts a separate delete for each point
		 * written by this app's package. Only the read is polled; the deletes are started and not
		 * waited for. The method returns false only when there is no signed-in account; otherwise
		 * it returns true whatever the read or deletes did.
		 */
		private boolean deleteWeightsInRange(long start_time, long end_time, int maxCount) {
			DataReadRequest request = new DataReadRequest.Builder()
					.read(DataType.TYPE_WEIGHT)
					.setTimeRange(start_time, end_time, MILLISECONDS)
					.build();

			GoogleSignInAccount lastAcct = GoogleSignIn.getLastSignedInAccount( context );
			if (lastAcct == null) {
				Logger.debug(logTag, "blockingDeleteWeights() ==> (getLastSignedInAccount == null)");
				return false;
			}

			Logger.debug(logTag, "blockingDeleteWeights() ==> readData >>>");
			final boolean[] lock = { true };

			Fitness.getHistoryClient(context, lastAcct)
					.readData(request)
					.addOnSuccessListener(
							new OnSuccessListener() {
								@Override
								public void onSuccess(Object o) {
									Logger.debug(logTag, "readData - onSuccess()");
								}
							}
					)
					.addOnFailureListener(
							new OnFailureListener() {
								@Override
								public void onFailure(@NonNull Exception e) {
									Logger.error(logTag, "readData - onFailure()", e);
									lock[0] = false;
								}
							}
					)
					.addOnCompleteListener(
							new OnCompleteListener() {
								@Override
								public void onComplete(@NonNull Task task) {
									Logger.debug(logTag, "readData - onComplete() >>>");
									DataReadResult result = null;
									DataSet dataSet = null;
									// a failed read has no result to delete from
									Object obj = task.isSuccessful() ? task.getResult() : null;

									// The completed task's result is checked against both read
									// result classes; anything else leaves dataSet null and
									// deletes nothing.
									if (obj instanceof DataReadResult) {
										result = (DataReadResult) obj;
										dataSet = result.getDataSet(DataType.TYPE_WEIGHT);
									} else if (obj instanceof DataReadResponse) {
										DataReadResponse resp = (DataReadResponse) obj;
										dataSet = resp.getDataSet(DataType.TYPE_WEIGHT);
									}

									if (dataSet != null) {

										DataPoint datapoint;
										long start_time;

										List<?> dps = dataSet.getDataPoints();

										String appPackage = context.getPackageName();

										// delete only the weights written by this app
										for (Object obj2 : dps) {
											datapoint = (DataPoint) obj2;

											// Points whose original source has another package
											// name are kept; only this app's own weights are
											// deleted.
											if( appPackage.compareTo( datapoint.getOriginalDataSource().getAppPackageName() ) != 0 )
												continue;

											start_time = datapoint.getStartTime( MILLISECONDS );

											// A one-millisecond window starting at the point's
											// time; for example, a point at 1000 gives [1000,
											// 1001).
											DataDeleteRequest request = new DataDeleteRequest.Builder()
													.setTimeInterval(start_time, start_time + 1, MILLISECONDS)
													.deleteAllData()
													.build();

											GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount( GoogleFitProxy.this.context );
											if (signInAccount == null) {
												Logger.debug(logTag, "blockingDeleteWeights()::onSuccess() ==> (getLastSignedInAccount == null)");
												// Stops the loop, so points after this one are kept.
												break;
											}

											Fitness.getHistoryClient(context, signInAccount)
													.deleteData(request)
													.addOnSuccessListener(new OnSuccessListener() {
														@Override
														public void onSuccess(Object obj) {
															Logger.debug(logTag, "deleteData - onSuccess()");
														}
													})
													.addOnFailureListener(new OnFailureListener() {
														@Override
														public void onFailure(@NonNull Exception e) {
															Logger.error(logTag, "deleteData - onFailure()", e);
														}
													});

										}
									}

									Logger.debug(logTag, "readData - onComplete() <<<");
									// Cleared only after every delete has been issued, so the
									// waiting thread resumes once they are all started.
									lock[0] = false;
								}
							}

					);

			// 50 polls of 100 ms gives up to 5 s for the read to complete.
			int waitCounts = 50;
			while(lock[0]) {
				try {
					Thread.sleep(100, 0);
				} catch (InterruptedException e) {
				}

				waitCounts--;
				if( waitCounts <= 0 )
					break;
			}

			Logger.debug(logTag, "blockingDeleteWeights() ==> readData <<<");

			return true;
		}

		/**
		 * The day range is built from the device's default time zone. cal.set changes the date,
		 * hour, minute and second but not the milliseconds. For example, 14:30:12.345 gives
		 * 00:00:00.345 through 23:59:59.345 of that same day.
		 */
		public void run() {

			// Replace this app's weights of that day with the new weight.
			synchronized (syncLock) {
				long startTime = System.currentTimeMillis();
				long start_time 				= 0;  // utc
				long end_time 					= 0;  // utc

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(this.startTime);
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
				start_time = cal.getTimeInMillis();

				cal.add(Calendar.DATE, 1);
				cal.add(Calendar.SECOND, -1);
				end_time = cal.getTimeInMillis();

				// Removing first and inserting second keeps the new value from being caught by
				// this deletion. The maxCount argument of 5 is passed to both helpers.
				boolean res = deleteWeightsInRange(start_time, end_time, 5);
				if( !res ) {
					if( listener != null )
						listener.onChanged(false);

					long endTime = System.currentTimeMillis();
					Logger.debug(logTag, "[DEV] - " + "using time: " + ((double)(endTime-startTime) / 1000.0f) + " (sec)");
					Logger.info(logTag, "[DEV] - GoogleFitSetWeightThread() [" + logSequence + "] " + "<<<");
					return;
				}

				// The new point is stamped with the caller's exact time, not with the midnight
				// used for the deletion range.
				res = insertWeight( this.startTime, weight, 5 );
				if( !res ) {
					if( listener != null )
						listener.onChanged(false);

					long endTime = System.currentTimeMillis();
					Logger.debug(logTag, "[DEV] - " + "using time: " + ((double)(endTime-startTime) / 1000.0f) + " (sec)");
					Logger.info(logTag, "[DEV] - GoogleFitSetWeightThread() [" + logSequence + "] " + "<<<");
					return;
				}

				// The listener is optional; on each path it gets exactly one onChanged call, from
				// this worker thread.
				if( listener != null )
					listener.onChanged(true);

				long endTime = System.currentTimeMillis();
				Logger.debug(logTag, "[DEV] - " + "using time: " + ((double)(endTime-startTime) / 1000.0f) + " (sec)");
				Logger.info(logTag, "[DEV] - GoogleFitSetWeightThread() [" + logSequence + "] " + "<<<");
			}
		}
	}

	/**
	 * Returns at once; the outcome arrives later on the worker thread through the listener, which
	 * may be null.
	 */
	public void writeWeight(long ms, float weight, FlagListener listener) {

		SetWeightThread setWeightThread = new SetWeightThread();
		setWeightThread.startTime = ms;
		setWeightThread.weight = weight;
		setWeightThread.listener = listener;
		setWeightThread.start();
	}

	/**
	 * With no signed-in account, sign-in starts only when there is a current activity and
	 * WatchSettings reports legacy-only; otherwise the method returns without doing anything. With
	 * an account, it checks the Fit permission set and either asks for it under code 3 or reports
	 * a grant at once.
	 */
	void connect() {

		Activity activity = null;
		// Resetting here means reaching connect never revokes access on the next sign-in result.
		revokeRequested = false;

		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( context );
		if (account == null) {

			activity = CurrentActivity.getInstance().getActivity();
			if (activity == null) {
				return;
			}

			WatchSettings watchSettings = WatchSettings.getInstance( context );
			if( watchSettings.isLegacyOnly() == false ) {
				return;
			}

			// The sign-in asks for email plus the Fit activity, location and body scopes and the
			// Drive app-folder and file scopes.
			GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestScopes(	Fitness.SCOPE_ACTIVITY_READ_WRITE,
							Fitness.SCOPE_LOCATION_READ_WRITE,
							Fitness.SCOPE_BODY_READ_WRITE,
							Drive.SCOPE_APPFOLDER,
							Drive.SCOPE_FILE )
					.build();

			signInClient = GoogleSignIn.getClient( context, signInOptions );
			activity.startActivityForResult( signInClient.getSignInIntent(), 1 );		// result arrives in onActivityResult() with request code 1

		} else {
			// A hook with an empty body here; subclasses get the account on each connect that
			// finds one.
			onAccountReady(account);

			// This is the same read/write set as in hasFitPermissions and onActivityResult.
			// Changing one list without the others makes the checks disagree.
			FitnessOptions fitnessOptions = FitnessOptions
				.builder()
				.addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_WRITE)
				.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
				.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
				.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
				.addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
				.addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
				.build();

			if(!GoogleSignIn.hasPermissions(account, fitnessOptions)){

				activity = CurrentActivity.getInstance().getActivity();
				if (activity == null) {
					return;
				}

				// Request code 3: the permission result is expected back in onActivityResult
				// under code 3.
				GoogleSignIn.requestPermissions(activity, 3, account, fitnessOptions);
			} else {
				// Permissions are already granted, so the code 3 success handling runs directly
				// and listeners get onStart(5) without any screen.
				onActivityResult(3, Activity.RESULT_OK);
			}
		}
	}

	/**
	 * With permissions the listeners get onStart(5). Without them the sign-in or
	 * permission flow is started again.
	 */
	public void retryConnect(){
		if(!hasFitPermissions()){
			connect();

		}else{
			onActivityResult(3, Activity.RESULT_OK);
		}
	}

	/**
	 * An empty hook; nothing in this class calls it.
	 */
	public void onConnectStatus(){
	}

	/**
	 * An empty hook that connect, hasFitPermissions and onActivityResult call, so an override may
	 * run many times per sign-in.
	 */
	public void onAccountReady(GoogleSignInAccount account) {
	}

	/**
	 * Beyond answering, each call with an account fires onAccountReady. With no signed-in account
	 * it returns false without asking Fit.
	 */
	public boolean hasFitPermissions(){
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount( context );

		if(account != null){

			onAccountReady(account);

			FitnessOptions fitnessOptions = FitnessOptions
				.builder()
				.addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_WRITE)
				.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
				.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
				.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
				.addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
				.addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
				.addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
				.build();

			return GoogleSignIn.hasPermissions(account, fitnessOptions);
		}

		return false;
	}

	/**
	 * Returns false in every case; it does not read syncInProgress or syncState.
	 */
	public boolean isSyncRunning() {
		return false;
	}

	/**
	 * Handles request code 1 (sign-in) and code 3 (Fit permissions); other codes are ignored. It
	 * is called with activity results and also directly by connect, retryConnect,
	 * requestAuthorization and the revoke listeners.
	 */
	public void onActivityResult(int requestCode, int resultCode) {

		GoogleSignInAccount lastAccount = null;

		if (requestCode == 1) {

			// A successful sign-in logs whether the Fit permissions are held and fires
			// onAccountReady. It then either revokes access or calls connect again, which now
			// finds the account and moves on to the permission check.
			if(resultCode == Activity.RESULT_OK){

				lastAccount = GoogleSignIn.getLastSignedInAccount(context);
				if(lastAccount != null) {

					final FitnessOptions fitnessOptions = FitnessOptions
							.builder()
							.addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_READ)
							.addDataType(DataType.TYPE_WEIGHT, FitnessOptions.ACCESS_WRITE)
							.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
							.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
							.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
							.addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
							.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
							.addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
							.addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_READ)
							.addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
							.addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
							.addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_WRITE)
							.build()
					;

					boolean hasPermissions = GoogleSignIn.hasPermissions(lastAccount, fitnessOptions);
					if(hasPermissions)
						Logger.info(logTag, "[DEV] GoogleFitProxy::onActivityResult() ... (hasPermissions == TRUE)");
					else
						Logger.info(logTag, "[DEV] GoogleFitProxy::onActivityResult() ... (hasPermissions == FALSE) @@@");

					onAccountReady(lastAccount);

				} else {

					Logger.info(logTag, "[DEV] GoogleFitProxy::onActivityResult() ... (last_account == null) @@@");
				}

				// When a revoke was requested, access is revoked instead of reconnecting. Both the
				// success and failure paths of the revoke re-enter with code 1 and
				// RESULT_CANCELED. That clears the flag and reports onStop(11).
				if( revokeRequested ) {

					revokeRequested = false;

					// The revoke listeners run on the main thread.

					String logPrefix = "[DEV] GoogleFitProxy::onActivityResult() ... REQUEST_OAUTH";
					Logger.info(logTag, logPrefix + " ... ### INSTALL --> call buildFitnessClient() ###");
					Logger.info(logTag, logPrefix + " ... ### DISABLE GoogleFit ### [ASYNC] ###");

					// signInClient is non-null here because only requestAuthorization sets
					// revokeRequested, and it creates the client first when needed.
					signInClient
						.revokeAccess()
						.addOnCompleteListener( TaskExecutors.MAIN_THREAD, new OnCompleteListener<Void>() {
							@Override
							public void onComplete(@NonNull Task<Void> task) {
								String logPrefix = "[DEV] ";
								Logger.info(logTag, logPrefix + "!!!");
								Logger.info(logTag, logPrefix + "GoogleFitProxy::" + "revokeAccess() ... onComplete()");
								Logger.info(logTag, logPrefix + "!!!");
							}
						})
						.addOnSuccessListener( TaskExecutors.MAIN_THREAD, new OnSuccessListener<Void>() {
							@Override
							public void onSuccess(Void aVoid) {
								String logPrefix = "[DEV] ";
								Logger.info(logTag, logPrefix + "!!!");
								Logger.info(logTag, logPrefix + "GoogleFitProxy::" + "revokeAccess() ... onSuccess() ... call connect() >>>");
								onActivityResult(1, Activity.RESULT_CANCELED);
								Logger.info(logTag, logPrefix + "GoogleFitProxy::" + "revokeAccess() ... onSuccess() <<<");
								Logger.info(logTag, logPrefix + "!!!");
							}
						})
						.addOnCanceledListener( TaskExecutors.MAIN_THREAD, new OnCanceledListener() {
							@Override
							public void onCanceled() {
								String logPrefix = "[DEV] ";
								Logger.info(logTag, logPrefix + "!!!");
								Logger.info(logTag, logPrefix + "GoogleFitProxy::" + "revokeAccess() ... onCanceled()");
								Logger.info(logTag, logPrefix + "!!!");
							}
						})
						.addOnFailureListener( TaskExecutors.MAIN_THREAD, new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								String logPrefix = "[DEV] ";
								Logger.info(logTag, logPrefix + "!!!");
								Logger.info(logTag, logPrefix + "GoogleFitProxy::" + "revokeAccess() ... onFailure() ... call connect() >>>");
								onActivityResult(1, Activity.RESULT_CANCELED);
								Logger.info(logTag, logPrefix + "GoogleFitProxy::" + "revokeAccess() ... onFailure() <<<");
								Logger.info(logTag, logPrefix + "!!!");
							}
						});

				} else {

					Logger.info(logTag, "[DEV] GoogleFitProxy::onActivityResult() ... REQUEST_OAUTH:RESULT_OK ... call connect()");
					// connect now finds the signed-in account, so this leads to the permission
					// request or to onStart(5).
					connect();
				}

			} else {

				// A cancelled or failed sign-in, including the re-entry after a revoke, clears the
				// revoke flag and sends onStop(11) to each listener that is set.
				revokeRequested = false;

				if( primaryListener != null )
					primaryListener.onStop(11);

				if( secondaryListener != null )
					secondaryListener.onStop(11);
			}

		} else if (requestCode == 3) {

			// Code 3 reports onStart(5) for RESULT_OK and onStart(8) for any other result code, to
			// each listener that is set.
			if (resultCode == Activity.RESULT_OK) {

				if( primaryListener != null )
					primaryListener.onStart(5);

				if( secondaryListener != null )
					secondaryListener.onStart(5);

			} else {

				if( primaryListener != null )
					primaryListener.onStart(8);

				if( secondaryListener != null )
					secondaryListener.onStart(8);
			}

		}
	}



	/**
	 * With an existing client, it revokes only when permissions are held; otherwise nothing
	 * happens. Without a client, it builds a default client, marks a revoke and launches sign-in,
	 * so a RESULT_OK under code 1 later revokes access.
	 */
	public void requestAuthorization() {

		Activity activity = CurrentActivity.getInstance().getActivity();

		if( signInClient != null ) {

			if (hasFitPermissions()) {

				revokeRequested = true;
				onActivityResult(1, Activity.RESULT_OK);
			}

		} else {

			GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.build();

			signInClient = GoogleSignIn.getClient( context, signInOptions );
			revokeRequested = true;
			Intent signInIntent = signInClient.getSignInIntent();

			if (activity != null) {
				activity.startActivityForResult( signInIntent, 1);		// result arrives in onActivityResult() with request code 1
			} else {
				// With no current activity, the calling thread sleeps 5 s and then acts as if
				// sign-in succeeded; on the main thread this blocks the UI for that time.
				try { Thread.sleep(5000, 0); } catch (InterruptedException e) { Logger.info(logTag, "[DEV] GoogleFitProxy ==> (3) THREAD.SLEEP: @@@ EXCEPTION @@@"); }
				onActivityResult(1, Activity.RESULT_OK);
			}
		}

		Logger.info(logTag, "[DEV] --- <<<");
	}

	/**
	 * Protected so subclasses can override it to observe when an upload ends.
	 */
	protected void setSyncInProgress( boolean state ) {
		syncInProgress = state;
	}

	/**
	 * Only stores the flag; nothing in this class reads it to gate uploads or weight writes.
	 */
	public void setFitEnabled(boolean enable){
		fitEnabled = enable;
	}
}
