/*
 * Robolectric tests for the dialog the map shows when location providers are off. setUp takes its
 * host activity from TestSupport.downloadCity, grants both location permissions and switches off
 * the GPS and network providers. openMapWithLocationOff builds the map with EXTRA_VENGO_DE_SPLASH
 * set and returns the latest alert dialog. Ticking yaLoConfigureCheckBox disables the settings
 * button and must be kept in MyApplication.AppState. After that state is rebuilt with
 * MyApplication.init, the map shows no new dialog.
 */
package dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;

import com.taltaro.cityss.MyApplication;
import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.actividades.navigationmenu.IconograficoNav;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class LocationSettingsDialogTest {

    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        host = TestSupport.downloadCity();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private AlertDialog openMapWithLocationOff() {
        Intent intent = new Intent(host, IconograficoNav.class).putExtra("EXTRA_VENGO_DE_SPLASH", true);
        Robolectric.buildActivity(IconograficoNav.class, intent).setup();
        // Robolectric keeps the last alert dialog shown, so when the map shows none this still
        // returns the earlier one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theMapAsksForLocationSettingsUntilTheBoxIsTicked() {
        AlertDialog dialog = openMapWithLocationOff();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.callPermissionsButton));

        dialog.<CheckBox>findViewById(R.id.yaLoConfigureCheckBox).performClick();
        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());

        // stored: after a restart the map still does not ask
        MyApplication.AppState = null;
        MyApplication.init(RuntimeEnvironment.getApplication());
        // assertSame holds only if no new dialog was shown: the latest one is still the dialog
        // closed above.
        assertSame(dialog, openMapWithLocationOff());
    }

    @Test
    public void theSettingsButtonOpensLocationSettingsUnlessTheBoxIsTicked() {
        AlertDialog dialog = openMapWithLocationOff();
        CheckBox box = dialog.findViewById(R.id.yaLoConfigureCheckBox);
        box.performClick();
        assertFalse(dialog.findViewById(R.id.callPermissionsButton).isEnabled());
        // Unticking must clear the stored flag again, so the settings button works below.
        box.performClick();
        assertFalse(MyApplication.AppState.isLocationConfigured());

        dialog.findViewById(R.id.callPermissionsButton).performClick();
        assertFalse(dialog.isShowing());
        // Read from the application's shadow, since the test keeps no reference to the map
        // activity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
    }
}
