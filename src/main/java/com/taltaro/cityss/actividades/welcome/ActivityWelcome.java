package com.taltaro.cityss.actividades.welcome;

import base.BaseActivity;
import config.AppConfig;
import app.location.AlertHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.IconograficoNav;

import java.util.Locale;

/**
 * Actividad que muestra la pantalla de inicio
 */
public class ActivityWelcome extends BaseActivity {

    /**
     * Welcome screen: sets the title to the city's name in the current language and wires the two
     * buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // Poner el nombre de la ciudad elegida en la barra
        setTitle(CityData.names.get(Locale.getDefault().getLanguage()));

        // Botón de whatsapp
        ImageButton whatsappBtn = findViewById(R.id.whatsapp_button);

        // Botón de seguir
        ImageButton seguirBtn = findViewById(R.id.seguir_button);

        // Botón de Whatsapp
        whatsappBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the shared AlertHelper instance, with this activity as the context for
                // opening WhatsApp.
                AlertHelper.getInstance().openWhatsApp(ActivityWelcome.this);
            }
        });

        // Botón de seguir
        seguirBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchIconografico();
            }
        });

        // Sin venir del splash se ajusta la barra de título
        if (!AppConfig.fromSplash && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    private void launchIconografico() {
        Intent iconografico = new Intent(this, IconograficoNav.class);
        // The extra is added only when the app was not started from the splash, which is the
        // opposite of what its key name suggests.
        if (!AppConfig.fromSplash) {
            iconografico.putExtra("EXTRA_VENGO_DE_SPLASH", true);
        }
        startActivity(iconografico);
        // Closing the welcome screen keeps Back on the menu from returning here.
        finish();
    }
}
