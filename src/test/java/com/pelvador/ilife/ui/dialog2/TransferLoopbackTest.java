package com.pelvador.ilife.ui.dialog2;

import static com.pelvador.ilife.ui.LauncherHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pelvador.ilib.backup.BackupManager;
import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilib.storage.DailyRecord;
import com.pelvador.ilib.storage.DataStore;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.InputDialog;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.util.CommonUtils;

/**
 * Phone-to-phone transfer on loopback. The sending phone (its own ConnectionManager) announces its
 * session to the address setting (127.0.0.1) and sends its backup when the receiver connects; the
 * receiving phone is the app: Backup page, transfer screen, receive, session PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferLoopbackTest {
    private static final long DAY = 1700000000L;

    private Application app;
    private DataStore store;
    private ConnectionManager sender;
    private ActivityController<MainActivity> controller;
    private final AtomicReference<String> pin = new AtomicReference<>();
    private final CountDownLatch receiverConnected = new CountDownLatch(1);

    /** The sending phone: on the receiver's connect it packs its backup and sends it. */
    private class SendingPhone implements ConnectionManager.Listener {
        @Override public void onSessionReady(String sid) { pin.set(sid); }
        @Override public void onClientAddress(String address) {
            receiverConnected.countDown();
            ArrayList<File> files = BackupManager.getInstance().collectBackupFiles();
            // the receiving phone's own record of that day, which the backup is to replace
            store.saveEntry(day(9000));
            sender.sendNumber(files.size());
            sender.sendFiles(files);
            sender.sendStatus(0);
        }
        @Override public void onPeerFound(String address, int role) { }
        @Override public void onStatus(int status) { }
        @Override public void onCount(int count) { }
        @Override public void onUpdate(int action, int value, int bytes) { }
        @Override public void onTextReceived(String text) { }
        @Override public void onData(byte[] data) { }
        @Override public void onFileDone() { }
    }

    private static DailyRecord day(long steps) {
        DailyRecord record = new DailyRecord();
        record.setDate(DAY);
        record.setSteps(steps);
        return record;
    }

    /** The phone's Wi-Fi address, which a side announces and compares with what it hears. */
    private void setWifiAddress(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }


    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = new DataStore(app);
        store.saveEntry(day(8000));
        setWifiAddress("127.0.0.1");
        ConnectionManager.setContext(app);
        sender = new ConnectionManager();
        sender.addListener(new SendingPhone());
        sender.start(0);
        // from here on this process is the receiving phone, with its own address
        setWifiAddress("127.0.0.2");
        ConnectionManager.getInstance().loadWifiInfo();
        SensorService service = Robolectric.buildService(SensorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        sender.stop();
        controller.pause().stop().destroy();
    }

    /** Opens the Backup page, its transfer screen, taps receive and waits for the PIN question. */
    private InputDialog receiveUntilPinAsked() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.selectFunction(MainActivity.FUN_TRANSFER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        assertTrue(page instanceof TransferFragment);
        // the sensor service is bound and not busy with the watch: the transfer screen opens
        page.getView().findViewById(R.id.id_sync).performClick();
        assertTrue(idleUntil(3000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof PhoneTransferFragment));
        Fragment transfer = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        transfer.getView().findViewById(R.id.btn_config_receive).performClick();
        assertTrue(idleUntil(10000, () -> transfer.getChildFragmentManager().findFragmentByTag("EDIT_KEY") != null));
        return (InputDialog) transfer.getChildFragmentManager().findFragmentByTag("EDIT_KEY");
    }

    private static void enterPin(InputDialog dialog, String text) {
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.inputDialogEditText)).setText(text);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupIsReceivedWithTheSessionPinAndRestored() {
        InputDialog ask = receiveUntilPinAsked();
        // it asks for the code the sending phone shows, in a field with no other word
        android.app.Dialog shown = ask.getDialog();
        assertEquals("Enter the code shown on the other phone: null", ((android.widget.TextView) shown.findViewById(R.id.charCounterText)).getText()
                + " " + ((EditText) shown.findViewById(R.id.inputDialogEditText)).getHint());
        enterPin(ask, pin.get());

        String done = app.getString(R.string.message_transfer_completed);
        assertTrue(idleUntil(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        assertEquals(8000, store.getMinimum(CommonUtils.getDayStartTimestamp(DAY), CommonUtils.getDayEndTimestamp(DAY)).getSteps());
    }

    @Test
    public void wrongPinIsRefusedAndNothingConnects() throws Exception {
        String wrong = "1234".equals(pin.get()) ? "4321" : "1234";
        enterPin(receiveUntilPinAsked(), wrong);

        assertEquals(app.getString(R.string.authentication_failed_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(receiverConnected.await(2, TimeUnit.SECONDS));
    }
}
