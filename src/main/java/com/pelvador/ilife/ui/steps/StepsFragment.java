/*
 * Second wizard step (step index 2). It previews the profile as one image per page: each image
 * uses the device's background for the chosen style, with enabled item icons drawn at fixed anchor
 * points. Below the preview, a child container holds a SelectionFragment or an ImageFragment,
 * switched by a toggle button. Item events from the child go to the host's listener, or toggle the
 * item locally when there is none, and then the preview is resized. Profile updates replace the
 * profile in both this step and the host, so the host saves the latest one.
 */
package com.pelvador.ilife.ui.steps;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.pelvador.ilib.DisplayItem;
import com.pelvador.ilib.RemoteDisplayConfig;
import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.UiUtils;
import com.pelvador.ilife.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class StepsFragment extends StepHostFragment.StepFragment implements SelectionFragment.ItemListener, ImageFragment.ProfileListener {
    /**
     * Starts as the host's instance. The onProfile callbacks replace it in both places together.
     */
    private RemoteDisplayConfig profile;
    /**
     * The 1-based style type from step 1. count - 1 is the index into bg_styleset_a, so style 2
     * uses entry 1.
     */
    private int count;
    /**
     * Drawable ids indexed by DisplayItem.code, taken from bg_styles_a or bg_styles_b.
     */
    private int[] iconIds;
    private List<ImageView> imageViews = new ArrayList<>();
    private ViewGroup imageContainer;
    private Button toggleButton;
    // Icon anchor points (in unscaled pixels) for each page background
    private androidx.collection.ArrayMap<Integer, List<Point>> pointMap = new androidx.collection.ArrayMap<>();

    /**
     * false shows the SelectionFragment child and true shows the ImageFragment child.
     */
    private boolean listMode;

    public StepsFragment() {
        super();
        {
            // Anchor lists for 3, 4 and 6 item layouts, in unscaled pixels of each background. A
            // 24-pixel icon is centred on each point.
            List<Point> l = new ArrayList<>();
            l.add(new Point(132, 110));
            l.add(new Point(132, 158));
            l.add(new Point(132, 206));
            pointMap.put(R.drawable.bg_styleset_3a_0, l);
        }
        {
            List<Point> l = new ArrayList<>();
            l.add(new Point(132, 110));
            l.add(new Point(92, 158));
            l.add(new Point(176, 158));
            l.add(new Point(132, 206));
            pointMap.put(R.drawable.bg_styleset_4a_0, l);
        }
        {
            List<Point> l = new ArrayList<>();
            l.add(new Point(132, 110));
            l.add(new Point(92, 141));
            l.add(new Point(172, 141));
            l.add(new Point(92, 173));
            l.add(new Point(172, 173));
            l.add(new Point(132, 206));
            pointMap.put(R.drawable.bg_styleset_6a_0, l);
        }

        // The b variants share the a variants' List instances, so they have the same anchors.
        pointMap.put(R.drawable.bg_styleset_3b_0, pointMap.get(R.drawable.bg_styleset_3a_0));
        pointMap.put(R.drawable.bg_styleset_4b_0, pointMap.get(R.drawable.bg_styleset_4a_0));
        pointMap.put(R.drawable.bg_styleset_6b_0, pointMap.get(R.drawable.bg_styleset_6a_0));
    }

    static StepsFragment newInstance() {
        StepsFragment fragment = new StepsFragment();
        fragment.initArgs(new Bundle(), 2);
        return fragment;
    }

    private void refreshImageCount() {
        // Resizes the preview to the profile's current page count.
        int pageCount = profile.getPageCount();
        updateImageCount(pageCount);
    }

    private void updateImageCount(int newCount) {
        // For example, 3 images and a new count of 1 give diff -2, so the loop removes the last
        // two. Images are always added or removed at the end, and the icons are then redrawn.
        int diff = newCount - imageViews.size();
        if (diff > 0) {
            addImages(diff, false);
        } else if (diff < 0) {
            do {
                ImageView image = imageViews.remove(imageViews.size() - 1);
                imageContainer.removeView(image);
            } while (++diff < 0);
        }
        drawPoints();
    }

    /**
     * Clears all images and creates one per page, unlike updateImageCount, which only adjusts the
     * number.
     */
    private void rebuildImages() {
        addImages(profile.getPageCount(), true);
        drawPoints();
    }

    private void addImages(int newCount, boolean rebuild) {
        Activity activity = getActivity();
        UUID uuid = getStepHost().deviceId;
        // The plain background for the chosen style. drawPoints later replaces it with painted
        // copies when items are enabled.
        int resId = UiUtils.getDeviceResourceId(activity,
                R.array.bg_styleset_a,
                uuid,
                false, count - 1);
        if (rebuild) {
            imageViews.clear();
            imageContainer.removeAllViews();
        }
        // Each page image is a 130 dp square. Only the first image added to an empty list has no
        // 10 dp end margin.
        int px = (int) DisplayUtils.dpToPx(130, getActivity());
        for (int i = 0; i < newCount; ++i) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
            if (imageViews.size() != 0) {
                params.setMarginEnd((int) DisplayUtils.dpToPx(10, getActivity()));
            }
            ImageView image = new ImageView(getActivity());
            image.setLayoutParams(params);
            image.setImageResource(resId);
            imageViews.add(image);
            imageContainer.addView(image);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_steps2, container, false);
    }

    @Override
    public void onDestroyView() {
        // The list holds views of the layout being destroyed, so it is emptied with them.
        imageViews.clear();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        StepHostFragment host = getStepHost();
        profile = host.profile;
        // Read once here. The style cannot change while this step is shown.
        count = profile.getStyleType();

        // Icon resource ids are indexed by DisplayItem.code in drawPoints; an index past this
        // array throws.
        TypedArray arr = getActivity().getResources().obtainTypedArray(
                UiUtils.useAlternateIcons(getContext()) ?
                        R.array.bg_styles_b : R.array.bg_styles_a
        );
        iconIds = new int[arr.length()];
        for (int i = 0; i < iconIds.length; ++i) {
            iconIds[i] = arr.getResourceId(i, 0);
        }
        arr.recycle();

        imageContainer = (ViewGroup) view.findViewById(R.id.image_container);

        toggleButton = (Button) view.findViewById(R.id.toggle_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode and the label. The child is replaced only when it is not
                // already of the wanted type, and every new child gets a JSON snapshot of the
                // current profile.
                listMode = !listMode;
                toggleButton.setText(listMode ? R.string.profile_viewList : R.string.profile_select);
                androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.child_container);
                ListFragment newFragment = null;
                if (listMode) {
                    if (!(fragment instanceof ImageFragment)) {
                        newFragment = ImageFragment.newInstance(profile.toString(), false);
                    }
                } else if (!(fragment instanceof SelectionFragment)) {
                    newFragment = SelectionFragment.newInstance(profile.toString());
                }
                if (newFragment != null) {
                    fm.beginTransaction().replace(R.id.child_container, newFragment).commit();
                }
            }
        });
        // The images are built before the child is attached, so the preview exists before any item
        // callback arrives.
        rebuildImages();

        host.setBackEnabled(true);
        // Next ends the wizard from this step (step 3 leads to finish), so it reads Done and Back
        // is allowed.
        host.setNextText(true);

        getChildFragmentManager().beginTransaction().replace(R.id.child_container, SelectionFragment.newInstance(profile.toString())).commit();
    }

    private void drawPoints() {
        // Enabled items are used up in order across the pages. With 4 anchors, page 1 gets items 1
        // to 4 and page 2 gets items 5 to 8.
        Iterator<DisplayItem> iter = profile.getEnabledItems().iterator();
        // With no enabled items, every page shows only the plain background.
        if (!iter.hasNext()) {
            int plainId = UiUtils.getDeviceResourceId(getActivity(),
                    R.array.bg_styleset_a,
                    getStepHost().deviceId,
                    false, count - 1);
            for (ImageView view : imageViews) {
                view.setImageResource(plainId);
            }
            return;
        }

        Activity activity = getActivity();
        UUID uuid = getStepHost().deviceId;
        int resId = UiUtils.getDeviceResourceId(activity,
                R.array.bg_styleset_a,
                uuid,
                false, count - 1);
        List<Point> points = pointMap.get(resId);
        // A background with no anchor list leaves the images unchanged.
        if (points == null) {
            return;
        }

        final Resources res = getActivity().getResources();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode with inScaled false gives the resource's unscaled size. The next
        // decode is density-scaled, and the ratio between them maps the anchors.
        opts.inJustDecodeBounds = true;
        opts.inScaled = false;
        BitmapFactory.decodeResource(res, resId, opts);
        Bitmap templateBitmap = BitmapFactory.decodeResource(res,
                resId);

        for (ImageView view : imageViews) {
            Bitmap paintedBitmap = Bitmap.createBitmap(
                    templateBitmap.getWidth(),
                    templateBitmap.getHeight(),
                    templateBitmap.getConfig()
            );
            Canvas c = new Canvas(paintedBitmap);
            c.drawBitmap(templateBitmap, new Matrix(), null);

            float widthScale = 1;
            float heightScale = 1;
            // If the bounds decode returned no size, the scale stays 1 and the anchors are used as
            // they are.
            if (opts.outWidth > 0) {
                widthScale = (float) c.getWidth() / opts.outWidth;
            }
            if (opts.outHeight > 0) {
                heightScale = (float) c.getHeight() / opts.outHeight;
            }
            // For example, an unscaled width of 264 decoded at 396 gives a scale of 1.5. The
            // anchor (132, 110) becomes (198, 165), and the 36 by 36 icon fills the rectangle from
            // 180,147 to 216,183.
            int itemWidth = (int) (24f * widthScale);
            int itemHeight = (int) (24f * heightScale);
            for (Point point : points) {
                // When the items run out, the remaining anchors on this page stay empty and later
                // pages show only the background.
                if (!iter.hasNext()) {
                    break;
                }
                DisplayItem item = iter.next();
                iter.remove();
                Bitmap iconBitmap = BitmapFactory.decodeResource(res,
                        iconIds[item.code]);
                int x = (int) (point.x * widthScale);
                int y = (int) (point.y * heightScale);
                int halfWidth = itemWidth / 2;
                int halfHeight = itemHeight / 2;
                Rect dest = new Rect(x - halfWidth,
                        y - halfHeight,
                        x - halfWidth + itemWidth,
                        y - halfHeight + itemHeight);
                c.drawBitmap(iconBitmap, null, dest, null);
            }

            view.setImageBitmap(paintedBitmap);
        }
    }

    private void toggleItemFlag(int index) {
        DisplayItem item = profile.getItem(index);
        // Flips only the STATE_ON bit and keeps any other state bits.
        if ((item.state & DisplayItem.STATE_ON) == DisplayItem.STATE_ON) {
            item.state &= ~DisplayItem.STATE_ON;
        } else {
            item.state |= DisplayItem.STATE_ON;
        }
    }

    @Override
    public void onItemClicked(int index) {
        // The listener handles the change when there is one; the local toggle applies only without
        // it. The page count is refreshed in both cases.
        SelectionFragment.ItemListener listener = getStepHost().listener;
        if (listener != null) {
            listener.onItemClicked(index);
        } else {
            toggleItemFlag(index);
        }
        refreshImageCount();
    }

    @Override
    public void onItemTapped(int index) {
        SelectionFragment.ItemListener listener = getStepHost().listener;
        if (listener != null) {
            listener.onItemTapped(index);
        } else {
            toggleItemFlag(index);
        }
        refreshImageCount();
    }

    @Override
    public void onItemLongPressed(int index) {
        // Long presses are only forwarded. Without a listener nothing changes and the preview is
        // not refreshed.
        SelectionFragment.ItemListener listener = getStepHost().listener;
        if (listener != null) {
            listener.onItemLongPressed(index);
        }
    }

    @Override
    public void onProfileUpdated(RemoteDisplayConfig p) {
        profile = p;
        StepHostFragment host = getStepHost();
        host.profile = p;
        StepHostFragment.StepHostListener listener = host.listener;
        if (listener != null) {
            listener.notifyProfileChanged(p);
        }
    }

    @Override
    public void onProfileLoaded(RemoteDisplayConfig p) {
        profile = p;
        StepHostFragment host = getStepHost();
        host.profile = p;

        StepHostFragment.StepHostListener listener = host.listener;
        if (listener != null) {
            listener.notifyProfileChanged(p);
        }
        drawPoints();
    }
}
