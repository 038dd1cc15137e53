/*
 * Robolectric test of the welcome screen on the city data that TestSupport.downloadCity sets up.
 * The WhatsApp button shows a toast while no package named com.whatsapp is installed, and starts
 * an intent bound to that package once the shadow package manager has one. The continue button
 * starts the map activity and finishes the welcome screen.
 */
package com.taltaro.cityss.actividades.welcome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;


import com.taltaro.cityss.R;
import com.taltaro.cityss.TestSupport;
import com.taltaro.cityss.actividades.navigationmenu.IconograficoNav;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityWelcomeTest {

    @Test
    public void showsTheCityNameOffersWhatsAppAndGoesOnToTheMap() throws Exception {
        TestSupport.downloadCity();

        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        assertEquals("Panama", welcome.getTitle().toString());

        // without WhatsApp: a toast; with it: its chat link, sent to its package
        welcome.findViewById(R.id.whatsapp_button).performClick();
        // No activity was started, so the toast is the only result of the first click.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertEquals(welcome.getString(R.string.hablanos_desktop), ShadowToast.getTextOfLatestToast());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registering the package is what moves the second click onto the chat branch.
        shadowOf(welcome.getPackageManager()).installPackage(whatsapp);
        welcome.findViewById(R.id.whatsapp_button).performClick();
        Intent chat = shadowOf(welcome).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        assertTrue(chat.getDataString().startsWith("https://api.whatsapp.com/send?phone="));

        welcome.findViewById(R.id.seguir_button).performClick();
        assertEquals(IconograficoNav.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
