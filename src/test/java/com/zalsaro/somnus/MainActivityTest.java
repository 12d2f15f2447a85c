package com.zalsaro.somnus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void homeShowsCards() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1.0 · build 1", ((TextView) a.findViewById(R.id.badgeVer)).getText().toString());
        assertEquals("30 分钟 · 渐强唤醒", ((TextView) a.findViewById(R.id.txtNap)).getText().toString());
        assertEquals("明日 06:30 起床", ((TextView) a.findViewById(R.id.txtNight)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.txtLight)).getText().length() > 0);
        assertTrue(((TextView) a.findViewById(R.id.txtWeek)).getText().length() > 0);
    }
}
