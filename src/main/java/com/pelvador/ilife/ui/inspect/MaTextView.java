/*
 * A text view whose width only grows to fit the widest text seen, so neighbors do not shift as
 * values change, and which holds text updates while it is gone.
 */
package com.pelvador.ilife.ui.inspect;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MaTextView extends TextView {

  private String text;
  private int measuredWidth;

  public MaTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Lets the next setText shrink the width to fit its own text.
   */
  void resetWidth() {
    measuredWidth = 0;
  }

  public final void setText(String text) {
    Paint paint = getPaint();
    this.text = text;
    // The text is stored even while gone and applied by setVisibility when the view comes back.
    if (getVisibility() == GONE) return;
    if (text == null) text = "";
    float width = paint.measureText(text);
    // Width never shrinks here: after "100" then "9", it stays that of "100".
    measuredWidth = (int) Math.max(width, measuredWidth);
    if (measuredWidth != getWidth()) {
      setWidth(measuredWidth);
    }
    super.setText(text);
  }

  @Override
  public void setVisibility(int visibility) {
    // Only a change away from GONE replays the stored text.
    boolean refresh = getVisibility()==GONE;
    super.setVisibility(visibility);
    if (refresh) {
      setText(text);
    }
  }
}
