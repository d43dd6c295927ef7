/*
 * Reacts to three custom broadcasts. An issue event either restarts the sensor service or opens a
 * problem dialog chosen by the issue's category; an NLS test posts a notification; a test check is
 * relayed as a local broadcast. Nothing is handled while the setup wizard is active.
 */
package com.pelvador.ilife.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.service.UhOhEvent;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.SetupWizardActivity;

import java.util.Locale;

public class UhOhEventReceiver extends BroadcastReceiver {

    private static final String TAG = UhOhEventReceiver.class.getSimpleName();

    /**
     * Counts NLS test broadcasts for the lifetime of the process and supplies the number for the
     * default notification text.
     */
    private static int testCount = 0;

    @Override
    public void onReceive(Context context, Intent i) {
        if (SetupWizardActivity.isActive()) {
            return;
        }
        String action = i.getAction();
        if ("com.pelvador.uhoh.ACTION_UHOHEVENT".equals(action)) {
            UhOhEvent event = UhOhEvent.fromIntent(i);
            UhOhEvent.Issue issue = event.issue;
            UhOhEvent.Remedy remedy = event.remedy;
            int category = issue.getCategory();
            // When the app service has stopped and the remedy is a restart, SensorService is
            // started directly with the auto-start action. The intent also carries the activity
            // class, title, message and icon for its foreground notification.
            if (issue == UhOhEvent.Issue.APP_SERVICE_NOT_RUNNING && remedy == UhOhEvent.Remedy.RESTART_APP) {
                Intent i2 = new Intent(context, SensorService.class);
                i2.setAction(
                        "com.pelvador.ilib.service.ACTION_AUTO_START"
                ).putExtra(
                        "FRGND_NOTIFICATION_CLASS",
                        MainActivity.class.getName()
                ).putExtra(
                        "FRGND_NOTIFICATION_TITLE",
                        context.getString(R.string.str_sensor_service_started)
                ).putExtra(
                        "FRGND_NOTIFICATION_MESSAGE",
                        context.getString(R.string.str_sensor_service_started2)
                ).putExtra(
                        "FRGND_NOTIFICATION_IMAGEID",
                        DeviceUtils.getSmallIconRes()
                );
                context.startService(i2);

            } else {
                Intent i2;
                Bundle b;
                // Other issues open a dialog by category: 2 opens DialogNotifyProblem, 3 opens
                // DialogBTProblem and 1 opens DialogAppProblem; any other category is dropped.
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity.
                if (category == 2) {
                    i2 = new Intent(context, DialogNotifyProblem.class);
                    i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    b = new Bundle();

                } else if (category == 3) {
                    i2 = new Intent(context, DialogBTProblem.class);
                    i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    b = new Bundle();

                } else if (category == 1) {
                    i2 = new Intent(context, DialogAppProblem.class);
                    i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    b = new Bundle();

                } else {
                    return;
                }
                // The whole event is passed as the parcelable "event" extra for the dialog to
                // read.
                b.putParcelable("event", event);
                i2.putExtras(b);
                context.startActivity(i2);
            }

        } else if ("com.pelvador.uhoh.ACTION_TEST_NLS".equals(action)) {
            String txt = i.getStringExtra("KEY1");
            // The counter rises even when KEY1 is supplied; with no KEY1, the third test shows
            // "Test #3".
            testCount++;
            if (txt == null) {
                txt = String.format(Locale.US, "Test #%d", testCount);
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(context, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Tapping the notification launches MainActivity the way the launcher would.
            // FLAG_AUTO_CANCEL removes it on tap, and the fixed id 0 makes each test replace the
            // previous one.
            Notification n = new Notification.Builder(context)
                    .setSmallIcon(DeviceUtils.getSmallIconRes())
                    .setContentTitle("NLS Test")
                    .setContentText(txt)
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                    .build();
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            nm.notify(0, n);

        } else if ("com.pelvador.uhoh.ACTION_TEST_CHECK".equals(action)) {
            String s = i.getStringExtra("KEY1");
            // The KEY1 value is forwarded as PARAM on an in-process local broadcast with the same
            // action, so only this app's registered local receivers see it.
            Intent it = new Intent("com.pelvador.uhoh.ACTION_TEST_CHECK");
            it.putExtra("PARAM", s);
            LocalBroadcastManager.getInstance(context).sendBroadcast(it);
        }
    }
}
