package com.sellenor.afriquelive;

import static org.junit.Assert.assertNotNull;

import com.sellenor.afriquelive.activities.CountryActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() {
        CountryActivity a = Robolectric.buildActivity(CountryActivity.class).setup().get();
        assertNotNull(a);
    }
}
