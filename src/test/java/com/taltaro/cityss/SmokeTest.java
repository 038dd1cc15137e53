package com.taltaro.cityss;

import static org.junit.Assert.*;

import com.taltaro.cityss.actividades.splash.ActivitySplash;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void splashStarts() {
        ActivitySplash a = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertNotNull(a);
    }
}
