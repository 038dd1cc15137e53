/*
 * Maps drawer and bottom-bar menu ids to screens. navigateTo builds an Intent for most ids and
 * starts it at the end. Some branches return early instead: when a feature flag is off, for the
 * schedule choice (opened directly or through a dialog), and for the city screen, which also
 * finishes the caller. One lazily created instance is shared through getInstance and holds no
 * other state.
 */
package com.taltaro.cityss.actividades.navigationmenu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.ciudad.ActivityCiudad;
import com.taltaro.cityss.actividades.experiencias.ExperienciaListActivity;
import com.taltaro.cityss.actividades.favoritos.ActivityFavoritos;
import com.taltaro.cityss.actividades.mapa.ActivityMapaPuntosVenta;
import com.taltaro.cityss.actividades.proximaguagua.ActivityEscogeParadaTabbed;
import com.taltaro.cityss.actividades.proximaparada.ActivityProxParadaEscoger;
import com.taltaro.cityss.actividades.tutorial.ActivityAyuda;
import com.taltaro.cityss.actividades.web.ActivityHorariosWeb;
import com.taltaro.cityss.actividades.web.ActivityWeb;

import config.AppConfig;

import dialog.ButtonsListDialogFragment;

import com.taltaro.cityss.CityData;

class NavigationRouter {
    private static NavigationRouter instance;

    private void openHorarios(Activity activity) {

        Intent intentHorariosWeb = new Intent(activity, ActivityHorariosWeb.class);
        activity.startActivity(intentHorariosWeb);

    }

    private void openHorariosPie(Activity activity) {

        Intent intent = new Intent(activity, ActivityWeb.class);
        intent.putExtra("TipoWebActivity", ActivityWeb.WebType.HorariosPie);
        // The extra is a '#'-joined string built from the foot-route title and a fixed code.
        intent.putExtra("Concesion", "#" + activity.getString(R.string.titulo_via_pie) + "#" + "#" + "E2001A");
        activity.startActivity(intent);
    }

    private void showHorarioDialog(final androidx.appcompat.app.AppCompatActivity activity){

        ButtonsListDialogFragment dialog = new ButtonsListDialogFragment();
        dialog.positiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Index 0 opens the web schedules and index 1 the foot schedules. Any other index
                // returns without dismissing, so the dialog stays open until a valid choice or
                // cancel.
                switch (dialog.getSelectedIndex()){
                    case  0:
                        openHorarios(activity);
                        break;

                    case  1:
                        // the dialog stays open while foot routes are unavailable
                        if (!CityData.pieRoutesEnabled)
                            return;
                        openHorariosPie(activity);
                        break;

                    default:
                        return;
                }
                dialog.dismiss();
            }
        };
        dialog.negativeListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        dialog.show(activity.getSupportFragmentManager(), "HorarioDialogFragment");

    }

    public static NavigationRouter getInstance() {
        // The instance is created on first use and then reused.
        if(instance == null) {
            instance= new NavigationRouter();
        }
        return instance;
    }

    void navigateTo(
            int menuItemId,
            final androidx.appcompat.app.AppCompatActivity activity
    ) {

        final Intent intent;

        if (menuItemId == R.id.nav_escoge_parada) {

            intent = new Intent(activity, ActivityEscogeParadaTabbed.class);

        } else if (menuItemId == R.id.nav_prox_parada) {
            intent = new Intent(activity, ActivityProxParadaEscoger.class);

        } else if (menuItemId == R.id.nav_lista_experiencias) {

            intent = new Intent(activity, ExperienciaListActivity.class);

        } else if (menuItemId == R.id.nav_viapie_mapa) {

            // With sales points disabled, the tap does nothing.
            if (!AppConfig.puntosVentaEnabled)
                return;
            intent = new Intent(activity, ActivityMapaPuntosVenta.class);

        } else if (menuItemId == R.id.nav_escoge_tipo_horario) {

            // Without the dialog, the web schedules open directly.
            if (!AppConfig.horarioDialogEnabled){

                openHorarios(activity);
                return;
            }
            showHorarioDialog(activity);
            return;

        } else if (menuItemId == R.id.nav_twitter) {

            if (!AppConfig.twitterEnabled)
                return;

            intent = new Intent(activity, ActivityWeb.class);
            intent.putExtra("TipoWebActivity", ActivityWeb.WebType.Twitter);

        } else if (menuItemId == R.id.nav_lugares_guardados) {

            intent = new Intent(activity, ActivityFavoritos.class);

        } else if (menuItemId == R.id.nav_ayuda) {

            intent = new Intent(activity, ActivityAyuda.class);

        } else if (menuItemId == R.id.nav_ciudad_reciente) {

            Intent intentMyCity = new Intent(activity, ActivityCiudad.class);
            activity.startActivity(intentMyCity);
            // The caller is finished, so going back does not return to the screen that opened the
            // city picker.
            activity.finish();
            return;

        } else {
            // Unknown ids only show a short toast and start nothing.
            android.widget.Toast.makeText(activity, "otro caso", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        activity.startActivity(intent);

    }
}
