package com.solnotro.flirtogram;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * A layout whose taps count as taps on the view it is given, so a whole ad area clicks through.
 */
public class AdConstraintLayout extends ConstraintLayout {
    public AdConstraintLayout(Context context) {
        super(context);
    }

    public AdConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any click listener set before. clickView is only used when a tap arrives, so a null
     * clickView fails then, not here.
     */
    public void setClickV(final View clickView) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickView.performClick();
            }
        });
    }
}
