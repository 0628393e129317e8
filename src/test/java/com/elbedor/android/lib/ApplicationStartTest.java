/*
 * Checks that the Application Robolectric builds from the manifest is the instance the static
 * getter returns. It also checks that the build and runtime helpers report the app's id, stores
 * and English name.
 */
package com.elbedor.android.lib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The Application starts from the manifest and reads the app's settings and runtime facts. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void applicationReadsTheAppsSettings() {
        assertSame(RuntimeEnvironment.getApplication(), CityMaps2GoApplication.get());
        assertEquals("com.elbedor.android.citymaps2go", ElbedorBuildConfig.getApplicationId());
        assertEquals("play", ElbedorBuildConfig.getIapStore());
        assertEquals("play", ElbedorBuildConfig.getReviewStore());
        // True here because the test runs in the package's default process, with no process-name
        // suffix.
        assertTrue(ElbedorRuntimeHelper.isMainProcess());
        assertEquals("CityMaps2Go", ElbedorRuntimeHelper.getAppNameEnglish());
    }
}
