package com.zalsaro.somnus;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part under Robolectric, points the server settings at the values
 * given with -Dsomnus.soundBase / -Dsomnus.updateUrl / -Dsomnus.cloudApi, launches MainActivity
 * through the launcher intent and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Application app = RuntimeEnvironment.getApplication();
        String v;
        if ((v = System.getProperty("somnus.soundBase")) != null) Store.setSoundBase(app, v);
        if ((v = System.getProperty("somnus.updateUrl")) != null) Store.setUpdateUrl(app, v);
        if ((v = System.getProperty("somnus.cloudApi")) != null) Store.setCloudApi(app, v);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int id : new int[]{R.id.badgeVer, R.id.txtNap, R.id.txtNight, R.id.txtLight,
                R.id.txtSound, R.id.txtWeek}) {
            System.out.println(((TextView) a.findViewById(id)).getText());
        }
    }
}
