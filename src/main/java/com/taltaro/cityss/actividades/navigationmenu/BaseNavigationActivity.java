/*
 * Base for screens with a side drawer. After creation, the drawer's NavigationView is wired up:
 * the item from getNavigationItemId is checked, items are enabled or dimmed from AppConfig and
 * CityData, and the header banner is filled. Picking an item closes the drawer and passes its id
 * to handleMenuItem, which forwards most ids to NavigationRouter and opens the language dialog for
 * nav_language. A chosen language is applied, app state is reloaded and the activity is recreated,
 * so attachBaseContext applies the stored language to the new context.
 */
package com.taltaro.cityss.actividades.navigationmenu;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;

import config.AppConfig;

import language.LanguageDialog;

public abstract class BaseNavigationActivity
        extends base.BaseActivity {

    /**
     * The order matters: language change, state reload, then recreate, which rebuilds the activity
     * so attachBaseContext runs again with the new language. For example, the key "es#ES" gives
     * "es", and a key with no '#' is passed whole.
     */
    private final LanguageDialog.LanguageSelectedListener languageListener =
            new LanguageDialog.LanguageSelectedListener(){
                @Override
                public void onLanguageSelected(String languageKey, Application application){

                    // the language code comes before the first '#'
                    String[] codeCountry = languageKey.split("#");
                    MyApplication.changeLanguage(codeCountry[0], application);
                    MyApplication
                            .AppState
                            .reload(
                                    application
                            );
                    recreate();
            }
        };

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;

    /**
     * Subclasses return the drawer menu id that setCheckedMenuItem marks as checked for their
     * screen.
     */
    abstract int getNavigationItemId();

    void openDrawer() {

        // drawerLayout is null before onPostCreate and on layouts without base_drawer_layout.
        if (drawerLayout == null) {
            return;
        }
        drawerLayout.openDrawer(
                Gravity.START
        );
    }

    void handleMenuItem(
            int menuItemId
    ){
        // Ids not listed in any case fall through with no action.
        switch (menuItemId) {
            case  R.id.nav_viapie_mapa:
            case  R.id.nav_prox_parada:
            case  R.id.nav_escoge_parada:
            case  R.id.nav_ayuda:
            case  R.id.nav_twitter:
            case  R.id.nav_prox_peligro:
            case  R.id.nav_ciudad_reciente:
            case  R.id.nav_lugares_guardados:
            case  R.id.nav_escoge_tipo_horario:
            case  R.id.nav_lista_experiencias:

                NavigationRouter.getInstance().navigateTo(
                        menuItemId, this
                );
                break;


            case  R.id.option_citychange:

                // The city picker loads the city set in ActivityCiudad.ciudadGlobal.
                NavigationRouter.getInstance().navigateTo(
                        R.id.nav_ciudad_reciente, this
                );
                break;


            case  R.id.nav_language:

                LanguageDialog.show(
                        this,
                        getApplication(),
                        languageListener
                );
                break;


        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // onPostCreate runs after onCreate, so views inflated there by setContentView can be found
        // by setupDrawerMenu.
        setupDrawerMenu();
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        if (AppConfig.debug)
            Log.d("cityss",
                    "attachBaseContext - "+ language.LanguageUtils.getLanguage()
            );

        // With no stored language the base context is used unchanged; otherwise it is wrapped by
        // setLocale, so resources resolve in that language.
        if (language.LanguageUtils.getLanguage().equals("")) {
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(
                    language.LanguageUtils.setLocale(newBase, language.LanguageUtils.getLanguage())
            );
        }
    }

    private void setupDrawerMenu() {

        drawerLayout = findViewById(R.id.base_drawer_layout);
        if (drawerLayout == null)
            return;

        NavigationView navigationView = findViewById(R.id.nav_bar_view);
        if (navigationView!=null) {

            // A null tint list keeps each icon's own colors instead of tinting them.
            navigationView.setItemIconTintList(null);
            setupNavigationListener(navigationView);
            setCheckedMenuItem(navigationView);

            Menu menu = navigationView.getMenu();
            menu.findItem(R.id.nav_language).setIcon(LanguageDialog.getCurrentFlag());
            // The experiences item is enabled only when at least one experience object is loaded.
            menu.findItem(R.id.nav_lista_experiencias).setEnabled(CityData.expdObjects.size() != 0);


            // For a disabled feature the icon is dimmed to alpha 130 of 255 and the item is
            // disabled; NavigationRouter also ignores these ids while the flags are off.
            if (!AppConfig.twitterEnabled) {
                MenuItem twitterItem = menu.findItem(R.id.nav_twitter);
                twitterItem.getIcon().setAlpha(130);
                twitterItem.setEnabled(false);
            }
            if (!AppConfig.puntosVentaEnabled) {
                MenuItem viaPieItem = menu.findItem(R.id.nav_viapie_mapa);
                viaPieItem.getIcon().setAlpha(130);
                viaPieItem.setEnabled(false);
            }

            RelativeLayout headerView = (RelativeLayout) navigationView.getHeaderView(0);
            if (headerView != null) {
                ImageView imgExperienciaHeaderBanner = headerView.findViewById(R.id.exp_banner_id);
                if (imgExperienciaHeaderBanner != null) {
                    HashMap imagenes = CityData.images;
                    // The banner is set only when the image map has entries; otherwise the header
                    // keeps its layout image.
                    if (imagenes.size() > 0) {
                        imgExperienciaHeaderBanner.setImageBitmap((Bitmap) imagenes.get("exp_banner"));
                    }
                }
            }
        }
    }

    private void setupNavigationListener(NavigationView navigationView){

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener(){
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                // The drawer closes before navigating. Returning false leaves the checked item set
                // by setCheckedMenuItem unchanged.
                drawerLayout.closeDrawers();
                handleMenuItem(
                        menuItem.getItemId()
                );


                return false;
            }
        });
    }

    private void setCheckedMenuItem(
            NavigationView navigationView
    ){
        navigationView.setCheckedItem(
                getNavigationItemId()
        );
    }

    androidx.appcompat.app.ActionBar initToolbar(){

        // The toolbar is looked up and installed once. Later calls only return getSupportActionBar().
        if(toolbar == null) {

            // If no toolbar is found, the field stays null and the next call searches again.
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return getSupportActionBar();
    }
}
