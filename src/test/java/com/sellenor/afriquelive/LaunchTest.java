package com.sellenor.afriquelive;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.sellenor.afriquelive.activities.CountryActivity;
import com.sellenor.afriquelive.premium.R;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        TestBackend.start();
    }

    @Test
    public void launchListsCountriesFromServer() {
        final CountryActivity activity = Robolectric.buildActivity(CountryActivity.class).setup().get();
        assertTrue(TestBackend.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = activity.findViewById(R.id.countries_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 5;
            }
        }));
    }
}
