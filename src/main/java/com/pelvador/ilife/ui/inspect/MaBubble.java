/*
 * Compound view holding six text labels inflated from a layout and addressed by positions 0 to 5,
 * of which only the first two are made visible here; setBubble fills them from a BubbleContent or
 * hides the whole panel when given null.
 */
package com.pelvador.ilife.ui.inspect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelvador.ilife.R;

public class MaBubble extends LinearLayout {
  private static final String TAG = MaBubble.class.getName();

  private TextView[] labels;

  public MaBubble(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater.from(context).inflate(R.layout.ma_bubble, this);
    labels = new TextView[6];
    labels[0] = findViewById(R.id.bubble_label0); labels[1] = findViewById(R.id.bubble_label1); labels[2] = findViewById(R.id.bubble_label2);
    labels[3] = findViewById(R.id.bubble_label3); labels[4] = findViewById(R.id.bubble_label4); labels[5] = findViewById(R.id.bubble_label5);

    setLabelVisible(0, true);
    setLabelVisible(1, true);
  }

  /**
   * Position must be 0 to 5, or the array access throws.
   */
  public void setLabelText(int position, String text) {
    labels[position].setText(text);
  }

  public void setLabelColor(int position, int color) {
    labels[position].setTextColor(color);
  }

  public void setPanelVisible(boolean visible) {
    setVisibility(visible ? VISIBLE : GONE);
  }

  public void setLabelVisible(int position, boolean visible) {
    labels[position].setVisibility(visible ? VISIBLE : GONE);
  }

  /**
   * Null hides the panel, but non-null content only sets texts and does not make a hidden panel
   * visible again; texts may have at most six entries.
   */
  public void setBubble(BubbleContent content) {
    if (content == null) {
      setPanelVisible(false);
    } else {
      for (int i = 0, n = content.texts.length;i<n;i++) {
        setLabelText(i, content.texts[i]);
      }
    }
  }

  public static class BubbleContent {
    /**
     * One text per label position; entries start as null.
     */
    String[] texts = new String[6];
  }
}
