/*
 * Wires an activity's bottom navigation bar, if its layout has one: shows the bar, marks
 * selectedItemId and routes taps on other items. navigation_other navigates up to IconograficoNav.
 * The other three items go through NavigationRouter using drawer menu ids, and unknown items are
 * ignored.
 */
package com.taltaro.cityss.actividades.navigationmenu;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.NavUtils;

import com.taltaro.cityss.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

public abstract class BottomNavigationHelper {

    public static void setupBottomNavigation(
            final androidx.appcompat.app.AppCompatActivity activity,
            final int selectedItemId
    ) {
        BottomNavigationView bottomNavigationView =
                activity.findViewById(
                R.id.bottom_navigation
        );

        if (bottomNavigationView == null)
            return;

        bottomNavigationView.setVisibility(View.VISIBLE);
        // The selection is set before the listener is attached, so this initial selection does not
        // trigger navigation.
        bottomNavigationView.setSelectedItemId(selectedItemId);

        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener(){
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                int id = item.getItemId();

                // Tapping the item of the current screen does nothing.
                if (selectedItemId != id) {

                    if (id == R.id.navigation_other) {

                        Intent intent = new Intent(activity, IconograficoNav.class);
                        NavUtils.navigateUpTo(activity, intent);

                    } else
                    if (id == R.id.navigation_guaguas) {

                        NavigationRouter.getInstance().navigateTo(
                                R.id.nav_lista_experiencias, activity
                        );
                    } else
                    if (id == R.id.navigation_paradas) {

                        NavigationRouter.getInstance().navigateTo(
                                R.id.nav_escoge_tipo_horario, activity
                        );
                    } else
                    if (id == R.id.navigation_horarios) {

                        NavigationRouter.getInstance().navigateTo(
                                R.id.nav_escoge_parada, activity
                        );
                    } else
                        return false;

                }
                // Every path returns false, so the bar keeps showing selectedItemId rather than
                // the tapped item.
                return false;
            }
        });

    }
}
