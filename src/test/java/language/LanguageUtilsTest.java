/*
 * Checks that setLanguage with pt-rBR sets the default Locale and the app configuration to pt with
 * region BR, and that getLanguage returns the tag unchanged.
 */
package language;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageUtilsTest {

    @After
    public void reset() {
        // Runs after every test, because the test changes the process-wide default Locale.
        LanguageUtils.setLanguage(RuntimeEnvironment.getApplication(), "", true);
    }

    @Test
    public void aLanguageWithARegionKeepsItsRegion() {
        LanguageUtils.setLanguage(RuntimeEnvironment.getApplication(), "pt-rBR", false);
        assertEquals(new Locale("pt", "BR"), Locale.getDefault());
        assertEquals("BR", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getCountry());
        assertEquals("pt-rBR", LanguageUtils.getLanguage());
    }
}
