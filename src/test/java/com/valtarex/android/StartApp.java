package com.valtarex.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

//starts the backend stand-in, then the app in Robolectric as Android would, and prints the texts its screen shows
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.backend();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.print(TestSupport.texts(activity.getWindow().getDecorView()));
    }
}
