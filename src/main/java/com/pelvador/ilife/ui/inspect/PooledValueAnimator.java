/*
 * Extends ValueAnimator with a label and a free tag, and hands out instances through obtain, which
 * reuses a still-live animator from a pool of weak references or else creates a new one. EMPTY is
 * a shared sentinel that isValid rejects like null and whose label setLabel never changes.
 */
package com.pelvador.ilife.ui.inspect;

import android.animation.ValueAnimator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PooledValueAnimator extends ValueAnimator
{
    public static final String TAG = PooledValueAnimator.class.getName();

    public String label = "";
    private Object tag;

    public static final PooledValueAnimator EMPTY = new PooledValueAnimator();

    public static boolean isValid(PooledValueAnimator animator)
    {
        if (animator == null)
            return false;

        if (animator == PooledValueAnimator.EMPTY)
            return false;

        return true;
    }
    static private List<WeakReference<PooledValueAnimator>> pool = new ArrayList<>();

    public static PooledValueAnimator obtain()
    {
        PooledValueAnimator change = null;
        // Each entry is removed as it is read, whether its animator was collected or reused. The
        // first live one has its listeners, tag and label cleared and its duration set to 300 ms,
        // and is then cancelled.
        for (Iterator<WeakReference<PooledValueAnimator>> it = pool.iterator(); it.hasNext(); )
        {
            PooledValueAnimator candidate = it.next().get();
            it.remove();

            if (candidate == null)
            {
                continue;
            }

            change = candidate;
            change.removeAllListeners();
            change.removeAllUpdateListeners();
            change.setTag(null);
            change.setDuration(300);
            change.label = "";
            change.cancel();

            break;
        }

        if (change == null)
        {
            change = new PooledValueAnimator();
        }

        return change;
    }

    /**
     * Obtains an animator and sets its float values, as ValueAnimator.ofFloat does for a new one.
     */
    public static PooledValueAnimator ofPooled(float... values)
    {
        PooledValueAnimator instance = obtain();
        instance.setFloatValues(values);

        return instance;
    }

    public Object getTag()
    {
        return tag;
    }

    public void setLabel(String label)
    {
        if (this == EMPTY)
            return;

        if (label != null)
            this.label = label;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }
}
