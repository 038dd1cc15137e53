/*
 * Wires the report and suggestion image buttons so that each is made visible and, when tapped,
 * calls AlertHelper's openWhatsApp with the given activity. The buttons are looked up either in
 * the activity's content or in a separately supplied view. Each method does nothing if its lookup
 * finds no button, so it can be called on layouts that lack it.
 */
package com.taltaro.cityss.actividades.experiencias;

import app.location.AlertHelper;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import com.taltaro.cityss.R;

public abstract class ExperienceButtons {

    /**
     * Looks up the report button in the activity's current content view. It returns silently when
     * that layout has no such button.
     */
    static void setupFirstButton(final Activity activity) {

        ImageButton button = activity.findViewById(R.id.experiencies_report_problem_btn);
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertHelper.getInstance().openWhatsApp(activity);
                }
            });
        }
    }

    /**
     * Looks up the suggestion button in the activity's content; use the variant below when the
     * button sits in another inflated view.
     */
    static void setupSecondButton(final Activity activity) {

        ImageButton button = activity.findViewById(R.id.experiencies_make_a_suggestion_btn);
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertHelper.getInstance().openWhatsApp(activity);
                }
            });
        }
    }

    // Busca el botón dentro de una vista concreta
    static void setupSecondButtonInView(final View dialogView, final Activity activity) {

        ImageButton button = dialogView.findViewById(R.id.experiencies_make_a_suggestion_btn);
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertHelper.getInstance().openWhatsApp(activity);
                }
            });
        }
    }
}
