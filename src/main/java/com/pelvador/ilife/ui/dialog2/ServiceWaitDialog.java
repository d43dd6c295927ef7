/*
 * Shows a non-cancelable waiting animation while binding to SensorService, then tells the parent
 * fragment whether the sensor is usable and closes itself. Binding starts in onCreateDialog. The
 * connection callbacks call notifyParent, which passes true only when getSnrState returns 3, 4 or
 * 5, along with the tag from the arguments, and then dismisses the dialog. onDestroy unbinds only
 * if a service reference is still held.
 */
package com.pelvador.ilife.ui.dialog2;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelvador.ilib.service.SensorService;
import com.pelvador.ilife.R;

public class ServiceWaitDialog extends DialogFragment {
    private static final String TAG = ServiceWaitDialog.class.getSimpleName();
    
    /**
     * conditionCode is the tag given to newInstance, so a parent can tell its waits apart.
     */
    public interface StateListener{
        public void onStateChanged(boolean valid, int conditionCode);
    }
    
    private Dialog dialog;
    private View dialogView;
    
    private SensorService sensorService;
    private int tag;
    
    private void bindSensorService() {
        final Intent intent = new Intent(getActivity(), SensorService.class);
        // With flags 0 the binding does not create the service, so the dialog stays up until the
        // service exists.
        getActivity().bindService(intent, connection, 0);
    }
    
    public static ServiceWaitDialog newInstance(int tag) {
        final ServiceWaitDialog f = new ServiceWaitDialog();
        final Bundle args = new Bundle();
        args.putInt("TAG", tag);
        f.setArguments(args);
        f.setCancelable(false);
        return f;
    }
    
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            sensorService = ((SensorService.LocalBinder)binder).getService();
            notifyParent(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            sensorService = null;
            notifyParent(false);
        }
    };
    
    private void notifyParent(boolean serviceStatus) {
        Fragment f = getParentFragment();
        
        // On connect the parent is cast without a check, so it must implement StateListener; on
        // disconnect it is checked first.
        if (serviceStatus) {
            int snrState = sensorService.getSnrState();
            if (snrState == 3 || snrState == 4 || snrState == 5) {
                ((StateListener)f).onStateChanged(true, tag);
            } else {
                ((StateListener)f).onStateChanged(false, tag);
            }            
        } else {
            if (f instanceof StateListener) {
                ((StateListener)f).onStateChanged(false, tag);
            }
        }

        // The dialog is dismissed on either callback, so it closes after the first connection
        // event.
        dialog.dismiss();
    }
    
    private void unbindSensorService() {
        getActivity().unbindService(connection);
        // The reference is cleared together with the binding.
        sensorService = null;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (args != null) {
            tag = args.getInt("TAG");
        }
        
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_view_service, null);
    
        dialog = new Dialog(getActivity(), R.style.WaitDialog);
        dialog.setTitle(null);
        dialog.setContentView(dialogView);
        
        dialogView.findViewById(R.id.alertTitle).setVisibility(View.VISIBLE);
        
        final TextView message = (TextView)dialogView.findViewById(R.id.alertTitle);
        message.setText(R.string.waiting_service);
        message.invalidate();
        
        final ImageView anim_view = (ImageView)dialogView.findViewById(R.id.anim);
        final AnimationDrawable anim = (AnimationDrawable)anim_view.getBackground();
        anim.start();
        
        bindSensorService();
        
        return dialog;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while a service reference is held; after a disconnect callback the
        // reference is already null.
        if (sensorService != null) {
            unbindSensorService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
 }
