/*
 * Shows the timetables of one bus line in a WebView, with one tab per line from CityData.lines.
 * Choosing a line fills lineParams, then loadHorarios requests that line's timetables. When there
 * are any, processHorarios queues one detail request per timetable, staggered on the main-thread
 * handler, and each reply is stored in horarioResults under its timetable id. Once every id has a
 * reply, loadWebContent renders all timetables with their stops through HorariosHtml; an empty
 * list or any failed detail renders without stops. All requests share one tag, so a new load or
 * onDestroy can cancel them together.
 */
package com.taltaro.cityss.actividades.web;

import com.android.volley.VolleyError;
import com.android.volley.Response;

import config.AppConfig;

import model.Concesion;

import api.ApiRequest;
import api.RequestManager;
import api.ServerConfig;

import base.BaseActivity;

import app.location.AlertHelper;
import app.location.MessageBanner;

import com.taltaro.cityss.CityData;
import com.taltaro.cityss.NearbyNotifier;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.BottomNavigationHelper;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.obtenerhorarios.Horario;
import com.taltaro.cityss.lineasjson.obtenerlineasdetallepos.Parada;
import com.taltaro.cityss.util.LollipopFixedWebView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ActivityHorariosWeb extends BaseActivity {

    /**
     * Volley tag shared by every request of this activity, so cancelAll(tag) drops timetable and
     * detail requests alike.
     */
    private final String tag;

    private final Handler handler;
    private TabLayout tabLayout;
    /**
     * Marker stored in horarioResults for a failed detail request. It tells a failure apart from
     * null, which means no reply yet.
     */
    private final String errorValue;
    private NearbyNotifier nearbyNotifier;

    private LollipopFixedWebView webView;
    private ProgressBar progressBar;
    private Concesion lineParams;

    private CityData.LineInfo selectedLine;
    /**
     * Line info kept in tab order, so a tab's position indexes straight into this list.
     */
    private final ArrayList<CityData.LineInfo> lines;
    private int selectedTabIndex;
    private boolean loaded;


    /**
     * One entry per timetable id of the current line. Each entry is null until its detail arrives,
     * then holds the reply's JSON text or errorValue.
     */
    private Map<String, String> horarioResults;

    /**
     * Returns true only once per batch: the first call that finds every entry filled sets loaded,
     * so later calls return false. It also returns false while no batch exists or any entry is
     * still null.
     */
    private boolean checkAllLoaded() {
        if (this.loaded) return false;

        if (this.horarioResults == null) return false;

        for (Object res : this.horarioResults.values()) {
            if (res == null) return false;
        }

        this.loaded = true;
        return true;
    }

    private void setupNearbyNotifier() {
        MessageBanner banner = new MessageBanner(this);
        NearbyNotifier notifier = this.nearbyNotifier;
        // An earlier notifier held here is stopped before being replaced, so two never run from
        // this field at once.
        if (notifier != null) notifier.stop(false);

        this.nearbyNotifier = new NearbyNotifier(this, banner);
    }

    private void reloadData() {
        this.loadHorarios();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_horarios_web);

        this.webView = this.findViewById(R.id.webView);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setDisplayZoomControls(false);

        this.webView.setWebViewClient(createWebViewClient());
        this.progressBar = this.findViewById(R.id.progressBar);
        TreeMap<String, CityData.LineInfo> lineas = CityData.lines;
        if (lineas.size() > 0) {
            // Line "1" is preferred. Without it, the first key in TreeMap order is used, which is
            // string order, so "10" comes before "2".
            this.selectedLine = lineas.get("1");
            if (this.selectedLine == null) {
                this.selectedLine = lineas.values().iterator().next();
            }
        }

        // When CityData.lines is empty, selectedLine stays null and this returns at once.
        // buildTabs also stops early, so no request is ever made.
        this.applySelectedLine(this.selectedLine);
        BottomNavigationHelper.setupBottomNavigation(this, R.id.navigation_paradas);

        if (AppConfig.nearbyEnabled) {
            this.setupNearbyNotifier();
        }

        this.initTabs();
    }

    private void loadHorarios() {
        this.progressBar.setVisibility(View.VISIBLE);

        String language = Locale.getDefault().getLanguage();
        // lineParams must already be set by applySelectedLine, and the device language is sent
        // along with the line id.
        String url = ServerConfig.buildHorariosUrl(this.lineParams.id, language);

        final ApiRequest request = new ApiRequest(url);
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                this.handleSuccess(result);
            }

            public void handleSuccess(JSONObject result) {
                request.logResponse(result);
                ActivityHorariosWeb.this.parseHorarios(result.toString());
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.handleError(error);
                ActivityHorariosWeb.this.hideProgress();
                AlertHelper.getInstance().showDefaultError(ActivityHorariosWeb.this);
            }
        });

        RequestManager manager = RequestManager.getInstance(this);
        // Cancelling first drops the previous line's requests, so replies for a line no longer
        // selected are not delivered.
        manager.cancelAll(this.tag);
        // Detail requests of the line before that are still waiting their turn are dropped too.
        this.handler.removeCallbacksAndMessages(null);

        request.send(this, this.tag, false);
    }

    private void parseHorarios(String responseString) {
        final List<Horario> listaHorarios = Convert_lineasjson2lineas.Horarios(responseString);
        if (listaHorarios != null && listaHorarios.size() > 0) {
            this.processHorarios(listaHorarios);
        } else {
            Map paradas = new HashMap();

            // This branch also runs when the converter returns null. The empty stops map makes the
            // page render timetables without stops.
            String html = new HorariosHtml().render(listaHorarios, paradas, this.lineParams, this);
            this.webView.loadDataWithBaseURL("about:blank", html,
                    "text/html", "UTF-8", null);

            this.hideProgress();
        }
    }

    private void hideProgress() {
        this.progressBar.setVisibility(View.GONE);
    }

    private void processHorarios(List<Horario> horarios) {
        // A fresh map and a cleared loaded flag start a new batch. Every id is entered as null
        // first, so checkAllLoaded waits for all of them even if one reply arrives early.
        // Timetables sharing an id share one entry.
        this.horarioResults = new HashMap<>();
        this.loaded = false;
        for (Horario horario : horarios) {
            this.horarioResults.put(horario.getID(), null);
        }

        // Stagger the detail requests 100 ms apart
        int delay = 100;
        // With three timetables, the detail requests run at 100, 200 and 300 ms.
        for (final Horario horario : horarios) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityHorariosWeb.this.loadHorarioDetail(horario.getID(), horarios);
                }
            }, delay);
            delay += 100;
        }
    }

    private void loadHorarioDetail(final String horarioId, final List<Horario> horarios) {
        String detailUrl = ServerConfig.buildDetailUrl(horarioId, null, null);
        final ApiRequest request = new ApiRequest(detailUrl);
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                this.handleSuccess(result);
            }

            public void handleSuccess(JSONObject result) {
                request.logResponse(result);
                // Each reply, success or failure, fills its entry and then tries to render. Only
                // the call that completes the batch gets past checkAllLoaded.
                ActivityHorariosWeb.this.horarioResults.put(horarioId, result.toString());
                ActivityHorariosWeb.this.loadWebContent(horarios);
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ActivityHorariosWeb.this.horarioResults.put(horarioId,
                        ActivityHorariosWeb.this.errorValue);
                ActivityHorariosWeb.this.loadWebContent(horarios);
            }
        });
        request.send(this, this.tag, false);
    }

    private void loadWebContent(List<Horario> horarios) {
        if (!this.checkAllLoaded()) return;

        // Any missing or failed detail falls back to rendering without stops
        for (Object result : this.horarioResults.values()) {
            if (result == null || result.equals(this.errorValue)) {
                Map paradas =  new HashMap();
                String html = new HorariosHtml().render(horarios, paradas, this.lineParams,this);
                this.webView.loadDataWithBaseURL("about:blank", html,
                        "text/html", "UTF-8", null);
                this.hideProgress();
                return;
            }
        }

        Map<String, List<Parada>> paradas = new HashMap<String, List<Parada>>();

        for (Map.Entry<String, String> e : this.horarioResults.entrySet()) {
            String res = e.getValue();
            // Each stored JSON text is parsed into its stop list under the same timetable id, so
            // render can match stops to the timetables it receives.
            List<Parada> paradasList = Convert_lineasjson2lineas.DetalleLineaPos(res);
            paradas.put(e.getKey(), paradasList);
        }

        String html = new HorariosHtml().render(horarios, paradas, this.lineParams,this);
        // On this path the progress bar is hidden by the WebViewClient's onPageFinished once the
        // page loads.
        if (html != null) {
            this.webView.loadDataWithBaseURL("about:blank", html,
                    "text/html", "UTF-8", null);
        }
    }

    private void initTabs() {
        this.buildTabs();
    }

    private void configureTabMode() {
        int tabCount = this.tabLayout.getTabCount();

        // Two tabs or fewer are spread over the full width with MODE_FIXED. With more tabs, the
        // mode from the layout is kept.
        if (tabCount > 2) {
            return;
        }
        this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    private void buildTabs() {
        // Tabs are built only once. With no lines, the tab layout is never looked up and stays
        // null.
        if (this.tabLayout != null) return;

        TreeMap<String, CityData.LineInfo> lineas = CityData.lines;
        if (lineas.size() == 0) return;

        this.tabLayout = findViewById(R.id.tabLayout);

        this.lines.clear();
        int tabPos = 0;

        for (Map.Entry<String, CityData.LineInfo> entry : lineas.entrySet()) {
            String label = entry.getValue().name.replace("LINE", "").trim();
            this.tabLayout.addTab(this.tabLayout.newTab().setText(label));
            this.lines.add(entry.getValue());

            TextView customView = (TextView) LayoutInflater.from(this)
                    .inflate(R.layout.tab_layout, null);

            // A malformed colour is caught by one of the two branches, and that tab keeps the
            // layout's default text colour.
            try {
                String color = entry.getValue().color;
                if (color != null && !color.isEmpty()) {
                    int parsedColor = Color.parseColor(entry.getValue().color);
                    customView.setTextColor(parsedColor);
                }
            } catch (NumberFormatException nfe) {
                System.out.println("parse value is not valid : " + nfe);
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.tabLayout.getTabAt(tabPos).setCustomView(customView);

            // Add vertical dividers between tabs
            View v = this.tabLayout.getChildAt(tabPos);
            if (v instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) v;
                layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

                GradientDrawable divider = new GradientDrawable();
                divider.setColor(androidx.core.content.ContextCompat.getColor(this, R.color.black_0_1));
                divider.setSize(2, 1); // width=2 sets vertical divider line width
                layout.setDividerPadding(10); // vertical inset from top/bottom
                layout.setDividerDrawable(divider);
            }

            // selectedTabIndex ends as the position of the tab whose key equals the selected
            // line's id. With no match it stays 0.
            if (this.selectedLine != null && this.selectedLine.id != null &&
                    entry.getKey().equals(this.selectedLine.id)) {

                // a line was passed, search its tab index

                this.selectedTabIndex = tabPos;
            }
            tabPos += 1;
        }

        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position indexes lines, which was filled in the same order as the tabs.
                // Choosing a tab applies that line and reloads its timetables from scratch.
                TreeMap<String, CityData.LineInfo> lineas = CityData.lines;
                int lineCount = lineas.size();

                if (lineCount > 0) {
                    ActivityHorariosWeb.this.selectedLine =
                            ActivityHorariosWeb.this.lines.get(tab.getPosition());
                    ActivityHorariosWeb.this.applySelectedLine(ActivityHorariosWeb.this.selectedLine);
                    ActivityHorariosWeb.this.reloadData();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        this.configureTabMode();

        // Index 0, or a missing or out-of-range selection, takes the first line and loads it at
        // once. Any other index is selected after a 100 ms delay on the main looper, and then its
        // line is applied and loaded.
        if (this.selectedLine == null || this.selectedLine.id == null || this.selectedTabIndex == 0 ||
                this.tabLayout.getTabCount() <= this.selectedTabIndex) {

            this.selectedLine = this.lines.get(0);
            this.applySelectedLine(this.selectedLine);
            this.reloadData();
        } else {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityHorariosWeb.this.selectTab(ActivityHorariosWeb.this.selectedTabIndex);
                    ActivityHorariosWeb.this.applySelectedLine(ActivityHorariosWeb.this.selectedLine);
                    ActivityHorariosWeb.this.reloadData();
                }
            }, 100);
        }
    }

    /**
     * Takes child 0 of the TabLayout as the strip of tab views. It clears the selected state of
     * the view at the current position, marks the view at idx as selected, and moves the indicator
     * to idx.
     */
    void selectTab(int idx) {
        ViewGroup vg = (LinearLayout) this.tabLayout.getChildAt(0);
        View prev = vg.getChildAt(this.tabLayout.getSelectedTabPosition());
        prev.setSelected(false);
        View newTab = vg.getChildAt(idx);
        newTab.setSelected(true);

        this.tabLayout.setScrollPosition(idx, 0.0f, true);
    }

    private void applySelectedLine(CityData.LineInfo lineInfo) {
        if (lineInfo == null) return;
        this.lineParams = new Concesion();
        this.lineParams.id = lineInfo.id;
        this.lineParams.name = lineInfo.name;
        this.lineParams.comment = lineInfo.comment;
        // The colour without its "#"; a colour without one is taken as it is, and none gives "".
        this.lineParams.code = lineInfo.color == null ? "" : lineInfo.color.replace("#", "");
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs for every finished page, so each rendered timetable load ends with the
                // progress bar hidden.
                ActivityHorariosWeb.this.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        };
    }


    public ActivityHorariosWeb() {
        this.handler = new Handler(Looper.getMainLooper());
        this.tag = this.getClass().getName();
        this.errorValue = "ERROR";
        // loaded starts true, so checkAllLoaded reports nothing until processHorarios opens a
        // batch.
        this.loaded = true;
        this.lines = new ArrayList<>();
        this.selectedTabIndex = 0;
    }


    @Override
    protected void onPause() {
        super.onPause();

        NearbyNotifier notifier = this.nearbyNotifier;
        if (notifier != null) notifier.stop(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        NearbyNotifier notifier = this.nearbyNotifier;
        if (notifier != null) notifier.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timetable requests and the detail requests still waiting their turn are dropped
        // here, not on pause, since onResume does not load them again.
        this.handler.removeCallbacksAndMessages(null);
        RequestManager manager = RequestManager.getInstance(this);
        manager.cancelAll(this.tag);
        // The WebView is destroyed only after the handler and requests are cleared, so no queued
        // reply is left to load into it.
        this.webView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared AlertHelper handles the menu item first. Only items it does not handle reach
        // the default handling.
        if (AlertHelper.getInstance().onOptionsItemSelected(item, this)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
