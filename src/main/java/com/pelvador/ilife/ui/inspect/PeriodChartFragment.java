/*
 * Shows a PeriodChartView inside a ScrollView and keeps the chart's scrollY equal to the scroll
 * view's, on every scroll change and after every touch. Press and release touches are also
 * forwarded to the chart view while the scroll view still handles them. A progress overlay is
 * shown or hidden through dispatchUserVisible, which updateHeader calls with true, and onResume
 * asks the base class to refresh the data.
 */
package com.pelvador.ilife.ui.inspect;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.pelvador.ilife.R;

public class PeriodChartFragment extends InspectBaseFragment
{
    private static final String TAG = PeriodChartFragment.class.getName();

    protected ScrollView scrollView;
    protected PeriodChartView chartView;
    protected View chartContainer;
    private View overlay;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    protected View rootView;

    private Handler handler = new Handler();

    private void syncChartScroll()
    {
        // Called on each scroll change and each touch, so the chart view's scrollY follows the
        // scroll view.
        int newY = this.scrollView.getScrollY();

        this.chartView.setScrollY(newY);
    }

    @Override
    protected void dispatchDataToChild(InspectAttr attr)
    {
        this.chartView.setData(attr);
    }

    @Override
    protected void updateHeader(InspectAttr attr)
    {
        dispatchUserVisible(true);
    }

    @Override
    protected void dispatchUserVisible(boolean loading)
    {
        this.overlay.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    private int lastScrollY;

    /**
     * Polls the scroll offset every 100 ms and calls chartView.syncScroll once two readings in a
     * row match. For example, a start at 500 followed by polls reading 520 and then 520 syncs at
     * the second poll.
     */
    protected void waitForScrollIdle()
    {
        final Runnable monitor = new Runnable()
        {
            @Override
            public void run()
            {
                int scroll_y = scrollView.getScrollY();

                if (lastScrollY == scroll_y)
                {
                    chartView.syncScroll();
                }
                else
                {
                    lastScrollY = scroll_y;
                    handler.postDelayed(this, 100);
                }
            }
        };

        lastScrollY = scrollView.getScrollY();
        handler.postDelayed(monitor, 100);
    }

    public void setChartHeight(int height)
    {
        ViewGroup.LayoutParams params = chartContainer.getLayoutParams();
        params.height = (int) Math.ceil(height);
        chartContainer.setLayoutParams(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.period_chart_fragment, container, false);

        chartContainer = rootView.findViewById(R.id.chart_container);
        chartView = (PeriodChartView) rootView.findViewById(R.id.daily_chart_view);
        scrollView = (ScrollView) rootView.findViewById(R.id.fragment_parent_view);

        // The chart view gets the host from the base class and a reference back to this fragment.
        chartView.host = getChartHost();
        chartView.inspectPanel = this;

        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                syncChartScroll();
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Only press and release are passed to the chart view; moves are left to the
                // scroll view, and returning false lets it scroll as usual.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_UP :
                        chartView.onTouchEvent(event);
                        break;

                    case MotionEvent.ACTION_DOWN:
                        view.performClick();
                        chartView.onTouchEvent(event);
                        break;

                    default:
                        break;
                }

                syncChartScroll();
                return false;
            }
        });

        chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        overlay = rootView.findViewById(R.id.progress_overlay);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes the listener added in onCreateView.
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshData();
    }
}
