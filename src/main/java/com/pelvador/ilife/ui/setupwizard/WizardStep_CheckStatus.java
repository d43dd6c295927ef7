/*
 * Shows the device status animation under a title with the device name adapted to the current
 * model. A hint line has one clickable part that jumps to WizardStep_CheckStatusHow. The link is
 * built once, when the view is created. The animation runs only between onEnter and onLeave.
 */
package com.pelvador.ilife.ui.setupwizard;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.setupwizard.wizardcore.WizardStep;

public class WizardStep_CheckStatus extends WizardStep {
    private static final String tag = WizardStep_CheckStatus.class.getSimpleName();
    private ImageView imageView;
    private AnimationDrawable animation;
    private TextView titleText;
    private TextView linkText;

    @Keep
    public WizardStep_CheckStatus() {
    }

    @Override
    public void onEnter() {
        SetupWizardActivity activity = (SetupWizardActivity) getActivity();

        titleText.setText(activity.getFilteredString(R.string.setup_power_desc2));

        // Group 0 of the status animation at drawable size 2.
        animation = activity.loadAnimation(R.array.wizard_status_animation, null, 0, 2);
        animation.start();
        imageView.setImageDrawable(animation);
    }

    @Override
    public void onLeave(int direction) {
        if (animation != null) {
            animation.stop();
            animation = null;
        }
        imageView.setImageDrawable(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_step_setup_status, container, false);
        imageView = (ImageView) view.findViewById(R.id.wizard_graphic);
        titleText = (TextView) view.findViewById(R.id.setup_step_desc);
        linkText = (TextView) view.findViewById(R.id.setup_step_hint);
        // the text between the two '@' marks becomes a link to the next step
        String tempString = getString(R.string.setup_power_hint);
        int tagIndex = -1;
        int tagIndex2 = -1;
        // The link is made only when the hint holds at least two '@' marks. Otherwise the text
        // view keeps its layout text.
        tagIndex = tempString.indexOf('@', 0);
        if (tagIndex != -1) {
            tagIndex2 = tempString.indexOf('@', tagIndex + 1);
        }
        if (tagIndex2 != -1) {
            // Every '@' is removed, not only the two that mark the link.
            tempString = tempString.replace("@", "");
            final SpannableString spanText = new SpannableString(tempString);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    goToStep(WizardStep_CheckStatusHow.class);
                }
            };
            // Removing the first mark shifts the second one left by one. Example: "ab@cd@ef" gives
            // tagIndex 2 and tagIndex2 5, the text becomes "abcdef", and the span covers 2 to 4,
            // which is "cd".
            spanText.setSpan(clickableSpan, tagIndex, tagIndex2 - 1,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            linkText.setText(spanText);
            linkText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return view;
    }
}
