/*
 * Builds a square share image for one workout and hands it to a share chooser. The background is
 * either a snapshot of the route map or a photo from the camera or gallery, cropped to a square,
 * and two chosen summary values are drawn along its bottom edge. On the map path, onResume calls
 * initMapFragment, which leads to onMapReady, then setupMap, then the map-loaded callback, then
 * the loader, and onLoadFinished draws the route. On the photo path, the photo menu leads to the
 * camera or picker, then cropImage, and onActivityResult stores the result in shareBitmap. The
 * confirm menu item sends either path through drawLabels, using the shared fields shareBitmap,
 * leftInfo, rightInfo and textColor.
 */
package com.pelvador.ilife.ui.history;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelvador.ilib.WatchSettings;
import com.pelvador.ilib.storage.DataManager;
import com.pelvador.ilib.storage.ExerciseSummary;
import com.pelvador.ilib.storage.WorkoutSummary;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.ChoiceDialogFragment;
import com.pelvador.ilife.ui.DeviceUtils;
import com.pelvador.ilife.ui.MapHelper;
import com.pelvador.ilife.ui.pals.PalsHelper;
import com.pelvador.ilife.ui.pals.PalsProfileFragment;
import com.pelvador.ilife.ui.workout.RouteMapFragment;
import com.pelvador.ilife.ui.workout.WorkoutFormatter;
import com.pelvador.ilife.util.DisplayUtils;
import com.pelvador.ilife.widget.MessageDialog;
import app.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements four callback interfaces: the two dialog listeners receive menu choices,
 * OnMapReadyCallback receives the map from RouteMapFragment, and the loader callbacks receive the
 * list of route points that is drawn as a polyline.
 */
public class WorkoutShareFragment extends Fragment implements MessageDialog.MessageDialogListener, ChoiceDialogFragment.SelectionCallback, OnMapReadyCallback, LoaderManager.LoaderCallbacks<ArrayList<LatLng>> {
    private static final String TAG = WorkoutShareFragment.class.getSimpleName();
    private View rootView;
    private ViewGroup shareLayout;
    /**
     * Set once, inside the first global-layout pass in onCreateView, and used to make the chart
     * frame a screen-wide square.
     */
    private Rect screenRect;
    private ImageView photoView;
    private TextView titleText, leftValueText, rightValueText, leftLabelText, rightLabelText, leftBottomText, rightBottomText;
    private ImageView leftIcon, rightIcon;
    /**
     * An empty string means no temp file is tracked. onActivityResult and onDestroy delete the
     * file only when the path is non-empty.
     */
    private String photoPath = "";
    private String cropPath = "";
    /**
     * The background that drawLabels copies and writes on. It starts as the scaled default
     * resource in onCreateView and is later replaced by the decoded crop result or by the scaled
     * map snapshot.
     */
    private Bitmap shareBitmap = null;
    /**
     * A boxed Boolean that is first assigned in onCreateView. showPhotoMenu unboxes it, which is
     * safe only because that menu can be opened only after the view has been created.
     */
    private Boolean hasRoute;
    private long workoutId = -1;
    private ExerciseSummary summary = null;
    /**
     * selectedSide is 0 for the left slot and 1 for the right slot. leftInfo and rightInfo are
     * indexes 0 to 4 that are shared by formatInfo, getInfoLabel and getInfoIcon.
     */
    private int selectedSide = 0, leftInfo = 0, rightInfo = 0;
    private Button buttonImage, buttonInfoLeft, buttonInfoRight;
    private WorkoutFormatter formatter;
    private int textColor = Color.parseColor("#FF000000");
    private GoogleMap googleMap;
    /**
     * The options are kept after the first draw so that the camera listener can re-add the same
     * route with a new width.
     */
    private PolylineOptions polylineOptions;
    private Polyline polyline;
    /**
     * On ACTION_DOWN, clears the highlight on each of the six listed views except the one being
     * touched. It returns false so that the touched view still gets its normal click handling.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent e) {
            final int buttonIds[] = { R.id._exercises_chart_display, R.id.layout_info_left, R.id.layout_info_right, R.id.button_info_left, R.id.button_info_right, R.id.button_image };
            
            if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                View button;
                
                // findViewById can return null for an id that is absent from the inflated layout,
                // so null views are skipped.
                for (int i = 0; i < buttonIds.length; i++) {
                    button = rootView.findViewById(buttonIds[i]);
                    if (button != v && null != button)
                        DisplayUtils.clearHighlight(button);
                }
            }
            return false;
        }
    };

    /**
     * Creates a temp file, asks a camera app to write the photo into it, and waits for the result
     * under request code 302. Any exception, for example when no camera activity exists, is
     * reported with a toast.
     */
    private void launchCamera() {
        try {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // The last argument is true only below M, the same condition that selects the file-URI
            // branch below.
            photoPath = PalsHelper.getTempFile(this.getActivity(), "png", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
            File original = new File(photoPath);

            // From M upward the output location is passed as a FileProvider content URI. Each
            // activity that can resolve the intent is granted write access to it so that the
            // camera app can store the image.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Uri imageUri = FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", original);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(original));
            }

            startActivityForResult(intent, 302);
        } catch (Exception catched) {
            Toast.makeText(getActivity(), getString(R.string.preference_wallpaper_title), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the map for an asynchronous snapshot. The callback scales the snapshot to 1024×1024,
     * stores it in shareBitmap and only then calls shareImage, so the share starts after the
     * snapshot arrives. A null snapshot shares nothing.
     */
    private void captureMapSnapshot() {
        final GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            Bitmap snapshot = null;

            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                int outWidth = 1024, outHeight = 1024;
                snapshot = bitmap;
                if (snapshot != null) {
                    shareBitmap = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);

                    shareImage();
                }
            }
        };
        
        // With no map yet (Play services missing or onMapReady not called), the confirm action
        // does nothing on the map path.
        if (null == googleMap)
            return;
        googleMap.snapshot(callback);
        
    }
    
    /**
     * Maps a slot index to display text: 0 gives duration, 1 distance, 2 average pace, 3 steps
     * with a label, and 4 calories divided by 1000 with integer division (2500 gives 2). Any other
     * index gives an empty string. The info menu returns a position in exercise_item_names, and
     * that same index is used here and for the label and icon.
     */
    private String formatInfo(int which) {
        return which == 0 ? formatter.formatTimeWithMarks((int)summary.getDuration()) : 
            which == 1 ? formatter.formatDistanceWithUnit((long)summary.getDistance()) :
            which == 2 ? formatter.formatPaceWithUnit(summary.getAvgPace()) :
            which == 3 ? String.format("%d %s", summary.getSteps(), getString(R.string.label_steps)) :
            which == 4 ? formatter.formatIntWithUnit(summary.getCalories() / 1000L) : "";
    }
    
    /**
     * Applies a menu choice to one slot. which is 0 for left and anything else for right. The
     * stored index is what drawLabels and onSaveInstanceState use later, so it must be updated
     * together with the views.
     */
    private void updateInfo(int which, int item) {
        String result = formatInfo(item);
    	
        if (which == 0) {
            leftInfo = item;
            leftValueText.setText(result);
            leftLabelText.setText(getInfoLabel(item));
            leftIcon.setImageResource(getInfoIcon(item));
            leftBottomText.setText(result);
        } else {
            rightInfo = item;
            rightValueText.setText(result);
            rightLabelText.setText(getInfoLabel(item));
            rightIcon.setImageResource(getInfoIcon(item));
            
            rightBottomText.setText(result);
        }
    }
    
    /**
     * Reads every resource id from exercise_item_icons on each call and returns the one at the
     * given item. An index past the array end throws.
     */
    private int getInfoIcon(int item) {
        TypedArray ids = getResources().obtainTypedArray(R.array.exercise_item_icons);
        int[] iconIds = new int[ids.length()];
        for (int i = 0; i < ids.length(); i++) {
            iconIds[i] = ids.getResourceId(i, 0);
        }
        
        return iconIds[item];
    }
    
    private String getInfoLabel(int item) {
        String[] labels = getResources().getStringArray(R.array.exercise_item_names);
        
        return labels[item];
    }

    /**
     * Estimates how many metres one screen pixel covers by projecting pixels (0,0) and (1,0) to
     * coordinates and measuring the distance between them. The width is 10 when a pixel covers 6 m
     * or more. Otherwise it is 6 divided by the metres per pixel, clamped to the range 10 to 20.
     * For example, 0.5 m gives 12, 0.2 m gives 30 and is clamped to 20, and 1 m gives 6 and is
     * raised to 10. A zero distance gives Infinity, which is clamped to 20.
     */
    private float calculateLineWidth() {
        if (null == googleMap)
            return 0.0f;
        Projection projection = googleMap.getProjection();        
        LatLng p1 = projection.fromScreenLocation(new Point(0, 0));
        LatLng p2 = projection.fromScreenLocation(new Point(1, 0));
        float[] res = new float[1];
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, res);        
        float w = (res[0] >= 6.0f ? 10.0f : 6.0f / res[0]);
        if (w < 10.0f)
            w = 10.0f;
        if (w > 20.0f)
            w = 20.0f;
        return w;
    }
    
    /**
     * Configures the map once it is delivered. It applies 40 px of padding, caps the zoom on every
     * camera change and rebuilds the route line at a width that matches the new zoom. Route
     * loading waits for the map-loaded callback so that the projection used by calculateLineWidth
     * is available.
     */
    private void setupMap() {
        if (null == googleMap)
            return;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        final int padding = 40;
        googleMap.setPadding(padding, padding, padding, padding);
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                // Keeps the zoom three levels below the map maximum. For example, a maximum of 21
                // caps the zoom at 18. The corrective moveCamera triggers this listener again with
                // the capped zoom.
                final float MaxZoomLevel = googleMap.getMaxZoomLevel() - 3;
                if (position.zoom > MaxZoomLevel) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, MaxZoomLevel)); 
                }
                if (null != polyline) {
                    // A polyline is redrawn here by removing it and adding a new one from the
                    // stored options with a recomputed width.
                    polyline.remove();
                    polylineOptions.width(calculateLineWidth());
                    polyline = googleMap.addPolyline(polylineOptions);
                }
            }
        });
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    Bundle args = new Bundle();
                    args.putLong("workoutId", workoutId);
                    // The bundle key "workoutId" is the one onCreateLoader reads. initLoader
                    // reuses an existing loader with id 602 and redelivers its last result instead
                    // of loading again.
                    getActivity().getSupportLoaderManager().initLoader(602, args, WorkoutShareFragment.this /* loader callback */);
                }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
            }
        });
    }
    
    /**
     * Runs only until a map has been obtained. The RouteMapFragment is added under R.id.map in
     * onCreateView only when hasRoute is true, so without a route this returns and no map is
     * requested.
     */
    private void initMapFragment() {
        if (null != googleMap)
            return;
        
        RouteMapFragment mapFragment = (RouteMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        if (null == mapFragment) {
            return;
        }
        mapFragment.getMapAsync(this); /* callback */
    }
    
    /**
     * Stores the id under "workout_id", which onCreate requires. Without that key, onCreate
     * finishes the host activity.
     */
    public static WorkoutShareFragment newInstance(long workoutId) {
        WorkoutShareFragment instance = new WorkoutShareFragment();
        
        Bundle args = new Bundle();
        args.putLong("workout_id", workoutId);
        instance.setArguments(args);
        
        return instance;
    }
    
    /**
     * Draws the labels onto a copy of shareBitmap, saves the result under a fresh temp path and
     * sends it with ACTION_SEND through a chooser. photoPath now points to this output file, so
     * onDestroy deletes the shared image.
     */
    private void shareImage() {
        PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photoPath = PalsHelper.getTempFile(getActivity(), "png", true);
        Bitmap bitmap =  drawLabels(shareBitmap);
        DeviceUtils.saveBitmapAsJpeg(photoPath, bitmap);
        File file = new File(photoPath);
        // No share starts if the file was not written, for example when drawLabels returned null.
        if (!file.exists())
            return;
        Intent intent = new Intent();
        // The content URI uses the same provider authority as the camera and crop paths. The grant
        // flags let the receiving app read the image.
        Uri imageUri = FileProvider.getUriForFile(this.requireContext(), "com.pelvador.ilife.provider", file);
        
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // The extra intents from DeviceUtils are placed in the chooser as
            // EXTRA_INITIAL_INTENTS, alongside the generic send intent. Any Throwable raised while
            // starting the chooser is only printed.
            ArrayList<Intent> targetShareIntents = DeviceUtils.queryOtherActivities(getContext(), intent);
            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.general_tell_friend));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);

        } catch (Throwable err) {
            err.printStackTrace();
        }
    }
    
    /**
     * Opens the value picker as choice dialog id 1. The pick comes back through
     * onSelectionItemChosen and is applied to selectedSide, which the click listeners set before
     * calling this method.
     */
    private void showInfoMenu() {
        final String[] items = getResources().getStringArray(R.array.exercise_item_names);
        TypedArray ids = getResources().obtainTypedArray(R.array.exercise_item_icons);
        int[] iconIds = new int[ids.length()];
        
        for (int i = 0; i < ids.length(); i++) {
            iconIds[i] = ids.getResourceId(i, 0);
        }
        
        FragmentManager manager = getChildFragmentManager();
        // The shared "OPTION_MENU" tag keeps a second dialog from opening while either menu is
        // showing.
        Fragment frag = manager.findFragmentByTag("OPTION_MENU");
        if (null != frag) {
            return;
        }

        ChoiceDialogFragment choiceMenu = ChoiceDialogFragment.newInstance(
                1, 
                null,
                items,
                iconIds,
                false);
        choiceMenu.show(manager, "OPTION_MENU");
    }
    
    /**
     * Opens the photo-source menu as choice dialog id 0. The item and icon arrays differ by
     * hasRoute. Positions 0 and 1 start the camera and gallery, and position 2 switches back to
     * the map layout.
     */
    private void showPhotoMenu() {
        final String[] items = getResources().getStringArray(hasRoute ? R.array.photo_options_send : R.array.photo_options);
        TypedArray ids = getResources().obtainTypedArray(hasRoute ? R.array.photo_option_icons_send : R.array.photo_option_icons);
        int[] iconIds = new int[ids.length()];
        
        for (int i = 0; i < ids.length(); i++) {
            iconIds[i] = ids.getResourceId(i, 0);
        }
        
        FragmentManager manager = getChildFragmentManager();
        Fragment frag = manager.findFragmentByTag("OPTION_MENU");
        if (null != frag) {
            return;
        }
        
        ChoiceDialogFragment choiceMenu = ChoiceDialogFragment.newInstance(
                0, 
                null,
                items,
                iconIds,
                false);
        choiceMenu.show(manager, "OPTION_MENU");
    }
    
    /**
     * Asks a crop activity for a square crop of source, written as JPEG into a new cropPath temp
     * file, with request code 304. On M and above, every matching activity gets read and write
     * access to the output URI. If no activity handles the intent, the exception is swallowed and
     * nothing happens.
     */
    private void cropImage(Uri source) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // An aspect of 1 to 1 keeps the crop square, matching the square share image and the chart
        // frame.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("return-data", false);

        cropPath = PalsHelper.getTempFile(this.getActivity(), "png", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);

        File tmpFile = new File(cropPath);
        Uri outUri = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            outUri = FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", tmpFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for(ResolveInfo resolveInfo: resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, outUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        else {
            outUri = Uri.fromFile(tmpFile);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);

        try {
            startActivityForResult(intent, 304);
        } catch (Exception catched) {

        }
    }
    
    /**
     * Opens the system image picker under request code 303. onActivityResult turns the chosen
     * image into a file path when it can and forwards it to cropImage.
     */
    private void pickImage() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            
            startActivityForResult(intent, 303);
        } catch (Exception catched) {
            Toast.makeText(getActivity(), getString(R.string.preference_wallpaper_title), Toast.LENGTH_LONG).show();
        }    
    }

    @Override
    public void onCancel2(int id) {
        
    }

    @Override
    public void onSelectionCancelled(int id, String extra) {
    }

    /**
     * Dialog id 0 is the photo menu and id 1 is the info menu. Camera and gallery access on M and
     * above first check the runtime permission and otherwise ask the activity for it with codes
     * 110 and 107, the codes handled in onRequestPermissionsResult.
     */
    @Override
    public void onSelectionItemChosen(int id, int item, String extra) {
        if (id == 0) {
            if (item == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    getActivity().requestPermissions(new String[] { Manifest.permission.CAMERA }, 110);
                } else {
                    launchCamera();
                }
            }
            else if (1 == item)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    getActivity().requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 107);
                } else {
                    pickImage();
                }
            }
            else if (2 == item)
            {
                // Shows the map layout and hides the photo layout, so that the confirm action
                // takes the snapshot path again.
                final ViewGroup chartLayout = (ViewGroup)rootView.findViewById(R.id.layout_chart);
                final ViewGroup infoLayout = (ViewGroup)rootView.findViewById(R.id.layout_info);
                chartLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.INVISIBLE);
            }
        }
        else if (id == 1) {
            updateInfo(selectedSide, item);
        }
    }

    @Override
    public void onConfirm(int id) {
        
    }
    
    /**
     * Returns a mutable copy of bg with the left and right values drawn in textColor, 64 px bold,
     * each centred in a 512×140 box along the bottom. The boxes are x 0 to 512 and x 512 to 1024
     * at y 884 to 1024, fixed pixel coordinates that fit a 1024-pixel-wide image. A null bg or any
     * exception returns null.
     */
    public Bitmap drawLabels(Bitmap bg){
        String textLeft = formatInfo(leftInfo);
        String textRight = formatInfo(rightInfo);
        if (null == bg)
            return null;
        int x = 0, y = 884, w = 512, h = 140;
        try{
            Bitmap.Config bitmapConfig =   
                    bg.getConfig();
   
            // A bitmap can report a null config. ARGB_8888 is used then so that the mutable copy
            // can still be made.
            if(bitmapConfig == null){
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // Drawing happens on this copy, so every share starts again from the unlabelled
            // shareBitmap.
            bg = bg.copy(bitmapConfig, true);
   
            Canvas canvas = new Canvas(bg);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Rect bounds1 = new Rect();
            Rect bounds2 = new Rect();
            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.LEFT);
            Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
            paint.setTypeface(boldTypeface);
            float fontSize = 64.0f;
   
            paint.setTextSize(fontSize);
            bounds1.set(x, y, x + w, y + h);
            
            x = w;
            y = 884;
            w = 512;
            h = 140;            
            bounds2.set(x, y, x + w, y + h);

            paint.setColor(textColor);
            while(true){
                Rect bounds = new Rect(bounds1);
                // The box is reduced to text size: right holds the text width and bottom holds the
                // line height. left and top are then moved to centre it. For example, text 300 px
                // wide gives left = 0 + (512 − 300) / 2 = 106. A line height of 76 gives top = 884
                // + (140 − 76) / 2 = 916. Compound assignment truncates the float to int.
                bounds.right = (int)paint.measureText(textLeft, 0, textLeft.length());
                bounds.bottom = (int)(paint.descent() - paint.ascent());
                bounds.left += (bounds1.width() - bounds.right) / 2.0f;
                bounds.top += (bounds1.height() - bounds.bottom) / 2.0f;
                // drawText takes a baseline, so subtracting the negative ascent moves from the box
                // top down to the baseline.
                canvas.drawText(textLeft, bounds.left, bounds.top - paint.ascent(), paint);
                bounds = new Rect(bounds2);
                bounds.right = (int)paint.measureText(textRight, 0, textRight.length());
                bounds.bottom = (int)(paint.descent() - paint.ascent());
                bounds.left += (bounds2.width() - bounds.right) / 2.0f;
                bounds.top += (bounds2.height() - bounds.bottom) / 2.0f;
                paint.setColor(textColor);
                canvas.drawText(textRight, bounds.left, bounds.top - paint.ascent(), paint);
                return bg;
            }            
        } catch(Exception e){
            return null;
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<LatLng>> loader) {

    }

    /**
     * Draws the route once the points are loaded. The points fill a bounds builder and the
     * polyline. Start and end markers are added, and the camera is moved to fit all points within
     * the map's 40 px padding. An empty list draws nothing. With no map, the data is ignored.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<LatLng>> loader, ArrayList<LatLng> data) {
        if (null == googleMap)
            return;
        final int n = data.size();

        if (n > 0) {
            polylineOptions = new PolylineOptions();
            polylineOptions.color(Color.parseColor("#00A2E8"));
            // The initial width comes from the projection before the camera is moved. Later camera
            // changes recompute it through the listener in setupMap.
            polylineOptions.width(calculateLineWidth());
            polylineOptions.geodesic(true);
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < n; i++) {
                LatLng point = data.get(i);
                builder.include(point);
                polylineOptions.add(point);
            }
            LatLng start = data.get(0);
            googleMap.addMarker(MapHelper.createMarkerOptions(getActivity(), start,
                                R.drawable.icon_green, 50, 50, 0.104166666666667f, 0.9375f, 0.8f));
            LatLng  end = data.get(n - 1);
            googleMap.addMarker(MapHelper.createMarkerOptions(getActivity(), end,
                                R.drawable.icon_red, 50, 50, 0.104166666666667f, 0.9375f, 0.8f));

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
            googleMap.moveCamera(cameraUpdate);
            // Storing the polyline lets the camera-change listener remove it and redraw it.
            polyline = googleMap.addPolyline(polylineOptions);
        }
    }
    
    @Override
    public Loader<ArrayList<LatLng>> onCreateLoader(int id, Bundle args) {
        // Reads the key that onMapLoaded stores. The returned loader supplies the LatLng list
        // passed to onLoadFinished.
        long workoutId = args.getLong("workoutId");

        return new CachedTeamListLoader(getActivity(), workoutId);
    }
    
    /**
     * With RESULT_OK, it dispatches on request code: 302 crops the camera photo, 303 crops the
     * picked image, and 304 installs the crop. Each successful branch returns without calling
     * super. On any other result code, both temp files are deleted, but their paths stay set, so
     * onDestroy checks them again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 302: {
                File f = new File(photoPath);
                Uri imageUri = null;
                
                // Rebuilds the URI the same way launchCamera did, so the crop activity reads the
                // same file the camera wrote.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imageUri = FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", f);
                }
                else {
                    imageUri = Uri.fromFile(f);
                }

                try {
                    cropImage(imageUri);
                    return;
                } catch (Exception catched) {
                    Toast.makeText(getActivity(), String.format("Failed to create photo sticker.\n%s", catched.toString()), Toast.LENGTH_SHORT).show();
                }
            } break;
            case 303: {
                if (null != data && null != data.getData()) { 
                    Uri uri = data.getData();
                    String filePath = "";
                    
                    // Asks the resolver for the DATA column so that a file path can replace the
                    // picker's URI. If no path is found, the original URI goes to cropImage
                    // unchanged.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getActivity().getContentResolver().query(uri,  filePathColumn, null, null, null);
                    // A missing cursor, row or column leaves filePath empty.
                    if (null != cursor) {
                        try {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                if (columnIndex >= 0)
                                    filePath = cursor.getString(columnIndex);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    
                    if (!TextUtils.isEmpty(filePath)) {
                        File f = new File(filePath);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            uri = FileProvider.getUriForFile(getActivity(), "com.pelvador.ilife.provider", f);
                        }
                        else {
                            uri = Uri.fromFile(f);
                        }
                    }
                    try {
                        cropImage(uri);
                        return;
                    } catch (Exception catched) {
                        String message = String.format("%s", getActivity().getString(R.string.preference_wallpaper_title)) + "(" + catched.toString() + ")";

                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            } break;
            case 304: {
                try {
                    // Decodes the crop output at up to 1024×1024, applying any rotation through
                    // DeviceUtils. The temp file is deleted straight after decoding because the
                    // bitmap now holds the image.
                    shareBitmap = DeviceUtils.decodeSampledBitmapWithRotation(cropPath, 1024, 1024);
                    File tempFile = new File(cropPath);
                    
                    if (tempFile.exists())
                        tempFile.delete();

                    photoView.setImageBitmap(shareBitmap);

                    photoView.setAlpha(1f);
                    final ViewGroup viewGroup = (ViewGroup)rootView.findViewById(R.id.layout_chart);
                    final ViewGroup imageLayout = (ViewGroup)rootView.findViewById(R.id.layout_info);
                    // Switches to the photo layout. From now on, isShown on layout_chart is false,
                    // so confirm shares the photo instead of a map snapshot.
                    viewGroup.setVisibility(View.INVISIBLE);
                    imageLayout.setVisibility(View.VISIBLE);

                } catch (Exception catched) {
                }
            } return;
            }
        } else {
            if (!photoPath.isEmpty()) {
                try {
                    File tempFile = new File(photoPath);
                    if (tempFile.exists())                    
                        tempFile.delete();
                } catch (Exception catched) {                    
                }
            }
            
            if (!cropPath.isEmpty()) {
                try {
                    File tempFile = new File(cropPath);
                    if (tempFile.exists())                    
                        tempFile.delete();
                } catch (Exception catched) {                    
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    /**
     * Reads the workout id, lets saved state override it together with the slot choices and text
     * colour, and then loads the summary synchronously. onCreateView reads that summary without a
     * null check.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A default crop path is set before any crop. cropImage replaces it with a new temp path
        // each time it runs.
        cropPath = PalsHelper.getTempFile(getActivity(), "png", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        Bundle args = getArguments();
        if (null != args) {
            if (!args.containsKey("workout_id")) {
                getActivity().finish();
                return;
            }            
            workoutId = args.getLong("workout_id");
        }               
        if (null != savedInstanceState) {
            workoutId = savedInstanceState.getLong("m_workoutID");
            selectedSide = savedInstanceState.getInt("m_nSelect");
            leftInfo = savedInstanceState.getInt("m_nLeftInfo");
            rightInfo = savedInstanceState.getInt("m_nRightInfo");
            textColor = savedInstanceState.getInt("m_nTxtColor");
        }
        formatter = new WorkoutFormatter(getContext());
        DataManager manager = new DataManager(getActivity());
        summary = manager.queryKeyRecord(workoutId);
    }
    
    /**
     * Loads nextAnim only when the superclass supplies no animation. The attached listener has
     * empty handlers.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        
        if (null == anim) {
            if (nextAnim != 0) {
                anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
                
                if (null != anim) {
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                        
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            
                        }
                        
                        @Override
                        public void onAnimationStart(Animation animation) {
                            
                        }
                    });
                }
            }
        }
        
        return anim;
    }
    
    /**
     * Hides the refresh item and shows the confirm item as text, which onOptionsItemSelected
     * treats as the share action.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_record_workout_update, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_refresh);
        if (null != menuItem)
            menuItem.setVisible(false);
        
        menuItem = menu.findItem(R.id.menu_confirm);
        menuItem.setIcon(null).setTitle(android.R.string.ok);
    }
    
    /**
     * Inflates the layout and fills both slots, starting the left slot at duration (0) and the
     * right slot at distance (1). It wires the touch and click listeners and decides between the
     * map layout and the photo layout. It also builds the gradient colour bar that sets textColor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_share_exercise, container, false);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        shareLayout = (ViewGroup)rootView.findViewById(R.id.layout_share);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so the frame is resized only
                    // once, after the first layout pass.
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    screenRect = DisplayUtils.getScreenRect(getActivity());

                    // the chart frame is a square as wide as the screen
                    LinearLayout frame = (LinearLayout)rootView.findViewById(R.id.chart_frame);
                    LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams)frame.getLayoutParams();
                    frameParams.height = screenRect.width();
                    frameParams.width = screenRect.width();
                    frame.setLayoutParams(frameParams);

                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    int densityDpi = metrics.densityDpi;
                    
                    final SeekBar seekBar = (SeekBar)rootView.findViewById(R.id.seekBar5);
                    seekBar.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                seekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                final float linearWidth = seekBar.getWidth();
                                final float linearHeight = seekBar.getHeight();                                                
                            }
                        });
                }
            });

        titleText = (TextView)rootView.findViewById(R.id.avg_value);
        titleText.setText(String.format("%s / %s", getString(R.string.total), getString(R.string.distance)));

        photoView = (ImageView)rootView.findViewById(R.id._exercises_chart_display);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoMenu();
            }
        });
        
        leftValueText = (TextView)rootView.findViewById(R.id.avg_label);
        rightValueText = (TextView)rootView.findViewById(R.id.bottom_unit);
        WatchSettings settings = WatchSettings.getInstance(getContext());

        double distance = summary.getDistance() / 1000.0;
        if (!settings.isMetric()) {
            DeviceUtils.kmToMiles(distance);                   
        }

        leftInfo = 0;
        leftValueText.setText(formatInfo(leftInfo));

        rightInfo = 1;
        rightValueText.setText(formatInfo(rightInfo));

        leftLabelText = (TextView)rootView.findViewById(R.id.left_top);
        leftLabelText.setText(getInfoLabel(leftInfo));
        leftBottomText = (TextView)rootView.findViewById(R.id.left_bottom);
        leftBottomText.setText(formatInfo(leftInfo));
        rightLabelText = (TextView)rootView.findViewById(R.id.right_top);
        rightLabelText.setText(getInfoLabel(rightInfo));
        rightBottomText = (TextView)rootView.findViewById(R.id.right_bottom);
        rightBottomText.setText(formatInfo(rightInfo));

        leftIcon = (ImageView)rootView.findViewById(R.id.left_icon);
        leftIcon.setImageResource(getInfoIcon(leftInfo));
        rightIcon = (ImageView)rootView.findViewById(R.id.right_icon);
        rightIcon.setImageResource(getInfoIcon(rightInfo));

        ViewGroup layout = (ViewGroup)rootView.findViewById(R.id.layout_info_left);
        layout.setOnTouchListener(touchListener);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSide = 0;
                showInfoMenu();
            }
        });

        layout = (ViewGroup)rootView.findViewById(R.id.layout_info_right);
        layout.setOnTouchListener(touchListener);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSide = 1;
                showInfoMenu();
            }
        });

        buttonImage = (Button)rootView.findViewById(R.id.button_image);
        buttonImage.setOnTouchListener(touchListener);
        buttonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoMenu();
            }
        });
        
        buttonInfoLeft = (Button)rootView.findViewById(R.id.button_info_left);
        buttonInfoLeft.setOnTouchListener(touchListener);
        buttonInfoLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSide = 0;
                showInfoMenu();
            }
        });
        
        buttonInfoRight = (Button)rootView.findViewById(R.id.button_info_right);
        buttonInfoRight.setOnTouchListener(touchListener);
        buttonInfoRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSide = 1;
                showInfoMenu();
            }
        });

        // A default background scaled to 1024×1024, so that sharing works even when no map or
        // photo is chosen.
        shareBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.background_photo), 1024, 1024, true);
        // A route is shown only when Play services are available and getDayTotals returns more
        // than one entry. Otherwise the photo layout is shown first.
        hasRoute = MapHelper.checkPlayServicesWithDialog(getActivity(), false, 0);
        DataManager dm = new DataManager(getActivity());
        ArrayList<WorkoutSummary> wsList = dm.getDayTotals(workoutId);
        if (null == wsList || wsList.size() <= 1)
            hasRoute = false;

        final ViewGroup chartLayout = (ViewGroup)rootView.findViewById(R.id.layout_chart);
        chartLayout.setVisibility(hasRoute ? View.VISIBLE : View.INVISIBLE);
        final ViewGroup infoLayout = (ViewGroup)rootView.findViewById(R.id.layout_info);
        infoLayout.setVisibility(!hasRoute ? View.VISIBLE : View.INVISIBLE);

        if (hasRoute) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction mapTran = fm.beginTransaction();
            // The map fragment is added only when Play services are available. initMapFragment
            // later finds it under R.id.map.
            if (MapHelper.checkPlayServicesWithDialog(getActivity(), false, 0)) {
                mapTran.replace(R.id.map, new RouteMapFragment());
                mapTran.commit();
            }
        }
        ShapeDrawable.ShaderFactory fac = new ShapeDrawable.ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {
                LinearGradient lg = new LinearGradient(0, 0, width, 0,
                        new int[] {
                                0xFF000000, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
                                0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF
                        },
                        null, Shader.TileMode.CLAMP);

                return lg;
            }

        };

        // The gradient shader is created for the drawable's current size through the factory, so
        // it stretches across the whole seek bar.
        PaintDrawable base = new PaintDrawable();
        base.setShape(new RectShape());
        base.setShaderFactory(fac);
        base.setCornerRadius(10);
        SeekBar color = (SeekBar)rootView.findViewById(R.id.seekBar5);
        // 1792 positions split into seven bands of 256, one per segment of the bar.
        color.setMax(1791);
        color.setProgressDrawable(base);
        color.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekbar, int value, boolean fromuser) {
                if (fromuser) {
                    int alpha = 255;
                    int red = 0, green = 0, blue = 0;
                    
                    if (value < 256) {
                        blue = value;
                    } else if (value < 512) {
                        value %= 256;
                        blue = 256 - value;
                        green = value;
                    } else if (value < 768) {
                        value %= 256;
                        green = 255;
                        blue = value;
                    } else if (value < 1024) {
                        value %= 256;
                        red = value;
                        green = 256 - value;
                        blue = green;
                    } else if (value < 1280) {
                        value %= 256;
                        red = 255;
                        blue = value;
                    } else if (value < 1536) {
                        value %= 256;
                        blue = 256 - value;
                        red = 255;
                        green = value;
                    } else if (value < 1792) {
                        value %= 256;
                        green = 255;
                        red = 255;
                        blue = value;
                    }
                    
                    textColor = Color.argb(alpha, red, green, blue);
                    leftValueText.setTextColor(textColor);
                    rightValueText.setTextColor(textColor);
                }   
            }
        });

        return rootView;
    }
    
    /**
     * Deletes whichever temp files the paths still point to, including the last shared image that
     * shareImage wrote to photoPath.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();

        if (!photoPath.isEmpty()) {
            try {
                File tempFile = new File(photoPath);
                if (tempFile.exists())
                    tempFile.delete();
            } catch (Exception e) {
            }
        }

        if (!cropPath.isEmpty()) {
            try {
                File tempFile = new File(cropPath);
                if (tempFile.exists())
                    tempFile.delete();
            } catch (Exception e) {
            }
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    /**
     * The confirm item shares the map snapshot while the map layout is visible and otherwise
     * shares the current shareBitmap. The snapshot path shares later from its callback.
     */
    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         if (item.getItemId() == R.id.menu_confirm) {
             if (((ViewGroup)rootView.findViewById(R.id.layout_chart)).isShown())
                 captureMapSnapshot();
             else 
                 shareImage();
             
             return true;
         }

         return super.onOptionsItemSelected(item);
     }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * A request that was interrupted delivers empty arrays and is ignored. On a grant, the action
     * that needed the permission is retried. On a denial where the system would not show a
     * rationale, a rationale dialog is opened instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length <= 0) return;

        if (requestCode == 110) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                    new PalsProfileFragment.PermissionRationaleDialog().show(getChildFragmentManager(), "ASK_PERMISSION");
                }
            }
        } else if (requestCode == 107) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    new PalsProfileFragment.PermissionRationaleDialog().show(getChildFragmentManager(), "ASK_PERMISSION");
                }
            }
        } else if (requestCode == 106) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareImage();
            } else {
                if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new PalsProfileFragment.PermissionRationaleDialog().show(getChildFragmentManager(), "ASK_PERMISSION");
                }
            }
        }
    }
    
    /**
     * Casts the host to WorkoutShareActivity to set the action bar title. It asks for the map
     * again on each resume, but initMapFragment does nothing once a map is held.
     */
    @Override
    public void onResume() {
        ((WorkoutShareActivity)getActivity()).setupActionBar(true, getString(R.string.general_tell_friend));
        
        if (MapHelper.checkPlayServices(getActivity())) {
            initMapFragment();
        }
        super.onResume();
    }
    
    /**
     * Uses the same keys that onCreate restores, so the slot choices and text colour survive
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("m_workoutID", workoutId);
        outState.putInt("m_nSelect", selectedSide);
        outState.putInt("m_nLeftInfo", leftInfo);
        outState.putInt("m_nRightInfo", rightInfo);
        outState.putInt("m_nTxtColor", textColor);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    
    /**
     * Stores the map before calling setupMap, because the listeners set up there read googleMap.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        setupMap();
    }
}
