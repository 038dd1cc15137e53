/*
 * Shows one of three kinds of web content, chosen by the WebType serializable extra: a locally
 * built news page, HorariosPie timetables rendered from a server reply, or an external tour page.
 * onCreate reads the type, sets the title and bottom navigation, and for timetables parses the
 * line passed as a "#"-separated string. onResume then loads the content each time the activity
 * comes to the front. A shared progress helper is shown while loading and dismissed on render, on
 * error, and on pause or destroy. Pending requests are cancelled by tag in onStop.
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

import com.taltaro.cityss.NearbyNotifier;
import com.taltaro.cityss.R;
import com.taltaro.cityss.actividades.navigationmenu.BottomNavigationHelper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltaro.cityss.lineasjson.Convert_lineasjson2lineas;
import com.taltaro.cityss.lineasjson.obtenerhorarios.Horario;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint ("SetJavaScriptEnabled")
public class ActivityWeb extends BaseActivity {

    private final String tag;

    private AlertHelper.ProgressHelper progressHelper;

    private WebView webView;
    private NearbyNotifier nearbyNotifier;

    private Concesion lineParams;

    // Static, so it outlives this instance: an intent without extras reuses the type set by an
    // earlier ActivityWeb.
    private static WebType webType = null;

    private WebViewClient webViewClient;
    private WebChromeClient chromeClient;

    public enum WebType {Twitter, Iconografico, HorariosPie}

    public ActivityWeb() {
        this.tag = this.getClass().getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_web);

        this.webView = this.findViewById(R.id.webView);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setJavaScriptEnabled(true);

        this.progressHelper = AlertHelper.getInstance().createProgressHelper(this);

        this.readIntentType();

        if (AppConfig.nearbyEnabled) {
            this.setupNearbyNotifier();
        }
    }

    private void readIntentType() {
        Intent intent = this.getIntent();

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later use the typed getSerializable, while older versions need the
                // cast.
                webType = bundle.getSerializable("TipoWebActivity", WebType.class);
            } else {
                webType = (WebType) bundle.getSerializable("TipoWebActivity");
            }
        }

        if (webType != null) {
            int menuId;
            String bundleStr;

            switch (webType) {
                case HorariosPie:
                    this.setTitle(this.getString(R.string.horarios));
                    bundleStr = null;
                    if (bundle != null) {
                        bundleStr = bundle.getString("Concesion");
                    }
                    this.parseLineParams(bundleStr);
                    menuId = R.id.navigation_paradas;
                    break;

                case Twitter:
                    this.setTitle(this.getString(R.string.actualidad));
                    menuId = R.id.navigation_perdidos;
                    break;

                case Iconografico:
                    this.setTitle("Iconográfico");
                    // Iconografico returns before the bottom navigation setup, so that screen gets
                    // no menu item highlighted.
                    return;

                default:
                    return;
            }
            BottomNavigationHelper.setupBottomNavigation(this, menuId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        NearbyNotifier notifier = this.nearbyNotifier;
        if (notifier != null) notifier.start();
        // Content loads on every resume, not only once, so coming back to the activity reloads it
        // and shows progress again.
        this.loadByType();
    }

    @Override
    protected void onStop() {
        super.onStop();

        RequestManager manager = RequestManager.getInstance(this);
        // Cancelling on stop is undone by the next onResume, which sends the request again.
        manager.cancelAll(this.tag);
    }

    @Override
    protected void onPause() {
        // Dismissing here means a load interrupted by pausing leaves no progress shown.
        this.progressHelper.dismiss();

        NearbyNotifier notifier = this.nearbyNotifier;
        if (notifier != null) notifier.stop(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.progressHelper.dismiss();
        super.onDestroy();
    }

    private void setupNearbyNotifier() {
        MessageBanner banner = new MessageBanner(this);
        NearbyNotifier notifier = this.nearbyNotifier;
        if (notifier != null) notifier.stop(false);

        this.nearbyNotifier = new NearbyNotifier(this, banner);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AlertHelper.getInstance().onOptionsItemSelected(item, this)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void configureWebView(WebView webView) {
        // WebView calls the chrome client's onCreateWindow only when multiple windows are
        // supported.
        webView.getSettings().setSupportMultipleWindows(true);

        // The clients are made once and reused, so later resumes do not build new ones.
        if (this.webViewClient == null) {
            this.webViewClient = new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // For the tour page, progress ends here once the page finishes.
                    ActivityWeb.this.progressHelper.dismiss();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                   view.loadUrl(url);
                   return false;
                }
            };
        }
        if (this.chromeClient == null) {
            this.chromeClient = new WebChromeClient() {

                @Override
                public boolean onCreateWindow(WebView view,
                                              boolean dialog, boolean userGesture, Message resultMsg) {
                    WebView newWebView = new WebView(ActivityWeb.this);
                    newWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            view.loadUrl(url);
                        }
                    });

                    // The new WebView is handed back through the transport in resultMsg, and
                    // sending the message gives WebView the window it asked for.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                    return false;
                }
            };
        }

        webView.setWebViewClient(this.webViewClient);
        webView.setWebChromeClient(this.chromeClient);
    }

    private void loadByType() {
        if (webType != null) {
            // Progress is shown for every known type. When webType is null, nothing loads and no
            // progress appears.
            this.progressHelper.show();

            switch (webType) {
                case Twitter:
                    this.loadTwitterContent();
                    break;
                case HorariosPie:
                    this.loadHorariosPie();
                    break;
                case Iconografico:
                    this.configureWebView(this.webView);
                    this.loadTourUrl();
                    break;

                default:
                    break;
            }
        }
    }

    private void loadTourUrl() {
        this.webView.loadUrl("http://mobile.tour-operator.example/tour.aspx?tourid=139&set-currency=EUR");
    }

    private void finishLoading() {
        this.progressHelper.dismiss();
        AlertHelper.getInstance().showDefaultError(this);
    }

    // The string must split on "#" into at least four parts, in the order id, name, comment and
    // code. For example, "5#Centro#Norte#FF0000" gives id 5 and code FF0000. A null string leaves
    // lineParams unset.
    private void parseLineParams(String concesion) {
        if (concesion == null) return;

        String concesions[] = concesion.split("#");
        this.lineParams = new Concesion();
        this.lineParams.id = concesions[0];
        this.lineParams.name = concesions[1];
        this.lineParams.comment = concesions[2];
        this.lineParams.code = concesions[3];
    }

    private void loadHorariosPie() {
        this.progressHelper.show();

        // This URL depends only on the device language, not on any line.
        String url = ServerConfig.buildHorariosPieUrl(Locale.getDefault().getLanguage());

        final ApiRequest request = new ApiRequest(url);
        request.setSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                this.handleSuccess(result);
            }

            public void handleSuccess(JSONObject result) {
                request.logResponse(result);
                ActivityWeb.this.showHorariosContent(result.toString());
            }
        });
        request.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                request.handleError(error);
                ActivityWeb.this.finishLoading();
            }
        });

        request.send(this, this.tag, false);
    }

    private void showHorariosContent(String listaHorarios) {
        List<Horario> horarios = Convert_lineasjson2lineas.Horarios(listaHorarios);
        // An empty stops map makes render draw timetables without stops. lineParams is still null
        // here when no "Concesion" extra was given.
        HashMap paradas = new HashMap();

        String html = new HorariosHtml().render(horarios, paradas, this.lineParams, this);
        this.webView.loadDataWithBaseURL("about:blank", html,
                "text/html", "UTF-8", null);

        this.progressHelper.dismiss();
    }

    private void loadTwitterContent() {
        // The news page is built without any request, so progress is dismissed right after loading
        // it.
        String html = new TwitterHtml().getTwitterHtml(this);
        this.webView.loadDataWithBaseURL("about:blank", html,
                "text/html", "UTF-8", null);
        this.progressHelper.dismiss();
    }
}
