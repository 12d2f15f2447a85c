/*
 * Maps the saved theme value (system, light or dark, stored by Store) onto AppCompat's app-wide
 * night mode and reports whether dark is in effect. setAndApply saves the value and then applies
 * it, next cycles through the three modes, and labels and values list them in the same order for
 * pickers.
 */
package com.zalsaro.somnus;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * 主题模式：跟随系统 / 始终浅色 / 始终深色。
 */
public final class ThemeMode {

    public static final int SYSTEM = 0;
    public static final int LIGHT = 1;
    public static final int DARK = 2;

    private ThemeMode() { /* 仅静态 */ }

    /** 应用已保存的主题。 */
    public static void apply(Activity a) {
        try {
            int m = Store.getThemeMode(a);
            int nightMode;
            // Any stored value other than LIGHT or DARK, including unknown numbers, follows the
            // system.
            if (m == LIGHT) nightMode = AppCompatDelegate.MODE_NIGHT_NO;
            else if (m == DARK) nightMode = AppCompatDelegate.MODE_NIGHT_YES;
            else nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            // The night mode is set for the whole process, not just for activity a.
            AppCompatDelegate.setDefaultNightMode(nightMode);
        } catch (Throwable t) {
            // Errors are logged through Diag.err instead of thrown, so a theme failure never stops
            // the caller.
            Diag.err("应用主题模式失败: " + t);
        }
    }

    /** 标签数组（与 values() 一一对应）。 */
    public static String[] labels() {
        return new String[]{label(SYSTEM), label(LIGHT), label(DARK)};
    }

    /** 设置并立即应用。 */
    public static void setAndApply(Activity a, int mode) {
        Store.setThemeMode(a, mode);
        apply(a);
    }

    /** 当前实际是否深色。 */
    public static boolean isDark(Context c) {
        int m = Store.getThemeMode(c);
        if (m == DARK) return true;
        if (m == LIGHT) return false;
        // For SYSTEM or unknown values, reads the night bits of the Context's current
        // configuration at call time.
        int night = c.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return night == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /** 模式 → 文案。 */
    public static String label(int m) {
        if (m == LIGHT) return "始终浅色";
        if (m == DARK) return "始终深色";
        return "跟随系统";
    }

    /** 循环切到下一个模式：系统 → 浅色 → 深色 → 系统。 */
    public static int next(int m) {
        if (m == SYSTEM) return LIGHT;
        if (m == LIGHT) return DARK;
        // DARK and any unknown value both go back to SYSTEM.
        return SYSTEM;
    }

    /** 枚举三个选项。 */
    public static int[] values() {
        return new int[]{SYSTEM, LIGHT, DARK};
    }
}
