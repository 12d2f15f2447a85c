/*
 * Keeps the app's settings in one private SharedPreferences file. Typed static getters and setters
 * sit on top of generic int and string helpers, which swallow every error and return the caller's
 * default. Sound choice, the auxiliary mix and scenes depend on each other: choosing a main sound
 * also updates the legacy noise index and drops an auxiliary that matches it. Scenes are held as
 * one tab-and-newline text blob that is parsed and fully rewritten on every change.
 */
package com.zalsaro.somnus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 极简键值存储（SharedPreferences 封装）。
 * 读写一律 try/catch，出错时返回默认值。
 */
public class Store {

    /**
     * All keys live under this file name, so changing it would leave every saved value behind in
     * the old file.
     */
    private static final String PREF = "somnus_v1";

    private static final String K_NOISE = "noise";
    private static final String K_SOUND_ID = "sound_id";       // 声源库 id，空=按 noise 推
    private static final String K_SOUND_CHOSEN = "sound_chosen"; // 是否显式选过声音
    private static final String K_SOUND_BASE = "sound_base";   // 线上声音仓库地址
    private static final String K_AUX_ID = "aux_id";           // 辅助混音源 id
    private static final String K_AUX_RATIO = "aux_ratio";     // 辅助占比 0-100
    private static final String K_SCENES = "mix_scenes";       // 场景序列化
    private static final String K_VOL_MAX = "vol_max";
    private static final String K_VIBRATE = "vibrate";
    private static final String K_NIGHT_TIME = "night_time";
    private static final String K_LAST_RATING = "last_rating";
    private static final String K_THEME = "theme_mode";
    private static final String K_WAKE_MODE = "wake_mode";
    private static final String K_NAP_MIN = "nap_min";
    private static final String K_LIGHT_ID = "light_music_id";
    private static final String K_LIGHT_MIN = "light_min";
    private static final String K_UPDATE_URL = "update_url";
    private static final String K_CLOUD_API = "cloud_api";
    private static final String K_LAST_CHECK = "last_check_at";
    private static final String K_LOGS = "sleep_logs";

    // 默认值
    public static final int DEF_VOL_MAX = 70;
    public static final int DEF_VIBRATE = 2;
    public static final int DEF_NAP_MIN = 30;

    // 唤醒方式编号
    public static final int WAKE_RING = 0;     // 响铃
    public static final int WAKE_VIB = 1;      // 震动
    public static final int WAKE_FADE = 2;     // 渐强响铃
    public static final int WAKE_SILENT = 3;   // 静默
    public static final int WAKE_NATURE = 4;   // 自然唤醒

    // 睡眠声源编号（写入 noise）
    public static final int NOISE_PINK = 1;   // 粉噪

    /**
     * Goes through the application context, so any Context passed in reaches the same private
     * file.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static int getInt(Context c, String k, int def) {
        // Any exception returns def instead of propagating, including a type mismatch when the key
        // was saved as another type.
        try { return prefs(c).getInt(k, def); } catch (Throwable t) { return def; }
    }

    public static void setInt(Context c, String k, int v) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value; failures are dropped without telling the caller.
        try { prefs(c).edit().putInt(k, v).apply(); } catch (Throwable t) { /* 静默 */ }
    }

    public static String getStr(Context c, String k, String def) {
        try {
            String v = prefs(c).getString(k, def);
            // With a non-null def this never returns null, which lets callers such as getSoundId
            // call isEmpty directly on the result.
            return v != null ? v : def;
        } catch (Throwable t) {
            return def;
        }
    }

    public static void setStr(Context c, String k, String v) {
        try { prefs(c).edit().putString(k, v).apply(); } catch (Throwable t) { /* 静默 */ }
    }

    // ---- 业务读写 ----

    public static int getNoise(Context c) {
        // The default 1 equals NOISE_PINK, which getSoundId maps to "pink" when no sound id is
        // saved.
        return getInt(c, K_NOISE, NOISE_PINK);
    }

    public static void setNoise(Context c, int n) {
        setInt(c, K_NOISE, n);
    }

    /** 当前声音（声源库 id）。空则按旧 noise 推一个。 */
    public static String getSoundId(Context c) {
        String id = getStr(c, K_SOUND_ID, "");
        // An explicitly saved id always wins over the legacy noise index.
        if (!id.isEmpty()) return id;
        // The array order matters because noise n selects arr[n]: with no saved id and noise 2 the
        // result is "brown", and an out-of-range value such as -1 or 6 falls back to "pink".
        String[] arr = {"white", "pink", "brown", "rain", "wind", "night"};
        int n = getNoise(c);
        return (n >= 0 && n < arr.length) ? arr[n] : "pink";
    }

    /** 显式选择声音，同步回写 noise 保持兼容，并标记已选。 */
    public static void setSoundId(Context c, String id) {
        // Null or empty ids are ignored, which leaves the previous sound and the chosen flag
        // untouched.
        if (id == null || id.isEmpty()) return;
        setStr(c, K_SOUND_ID, id);
        setSoundChosen(c, true);
        // noise is only rewritten when SoundLibrary.indexOf returns a non-negative index;
        // otherwise the old index stays.
        int idx = SoundLibrary.indexOf(c, id);
        if (idx >= 0) setInt(c, K_NOISE, idx);
        // 主声已选中的，不再作为辅助
        if (id.equals(getAuxId(c))) { setAux(c, "", 0); }
    }

    public static boolean isSoundChosen(Context c) {
        // The flag is stored as the string "1"; anything else, including a missing key, reads as
        // false.
        return "1".equals(getStr(c, K_SOUND_CHOSEN, ""));
    }

    public static void setSoundChosen(Context c, boolean v) {
        setStr(c, K_SOUND_CHOSEN, v ? "1" : "");
    }

    public static String getSoundBase(Context c) {
        return getStr(c, K_SOUND_BASE, "https://app-host.example/zm/sounds/");
    }

    public static void setSoundBase(Context c, String v) {
        setStr(c, K_SOUND_BASE, v);
    }

    // ---- 辅助混音 ----

    public static String getAuxId(Context c) {
        return getStr(c, K_AUX_ID, "");
    }

    /** 辅助占比 0~1。 */
    public static float getAuxRatio(Context c) {
        // The default is 35 when unset, and the value is clamped to 0..100 before scaling, so a
        // stored 35 yields 0.35 and a stored 150 yields 1.0.
        int r = getInt(c, K_AUX_RATIO, 35);
        if (r < 0) r = 0;
        if (r > 100) r = 100;
        return r / 100f;
    }

    public static void setAux(Context c, String id, int ratio) {
        // An empty id or a non-positive ratio clears both keys together, so a ratio is never left
        // behind without an id.
        if (id == null || id.isEmpty() || ratio <= 0) {
            setStr(c, K_AUX_ID, "");
            setInt(c, K_AUX_RATIO, 0);
            return;
        }
        // Clamped on write as well as on read in getAuxRatio.
        if (ratio > 100) ratio = 100;
        setStr(c, K_AUX_ID, id);
        setInt(c, K_AUX_RATIO, ratio);
    }

    /** 辅助是否生效（非空 且 占比>0 且 与主声不同）。 */
    public static boolean isAuxOn(Context c) {
        String id = getAuxId(c);
        // The threshold applies to the scaled ratio, so a stored ratio of 1 gives 0.01 and still
        // counts as off; a ratio of 2 or more is needed.
        if (id.isEmpty() || getAuxRatio(c) <= 0.01f) return false;
        // Also off when the auxiliary equals the current main sound, including a main sound
        // derived from noise when no id is saved.
        return !id.equals(getSoundId(c));
    }

    public static int getVolMax(Context c) {
        // The default is 70 when unset; values are stored as given with no range check.
        return getInt(c, K_VOL_MAX, DEF_VOL_MAX);
    }

    public static void setVolMax(Context c, int v) {
        setInt(c, K_VOL_MAX, v);
    }

    public static int getVibrate(Context c) {
        return getInt(c, K_VIBRATE, DEF_VIBRATE);
    }

    public static void setVibrate(Context c, int v) {
        setInt(c, K_VIBRATE, v);
    }

    /** 唤醒方式，默认渐强响铃。 */
    public static int getWakeMode(Context c) {
        // The default is WAKE_FADE; stored values are not checked against the WAKE_ constants.
        return getInt(c, K_WAKE_MODE, WAKE_FADE);
    }

    public static void setWakeMode(Context c, int v) {
        setInt(c, K_WAKE_MODE, v);
    }

    /** 想睡小睡时长(分)，默认 30。 */
    public static int getNapMin(Context c) {
        return getInt(c, K_NAP_MIN, DEF_NAP_MIN);
    }

    public static void setNapMin(Context c, int v) {
        setInt(c, K_NAP_MIN, v);
    }

    /** 助眠音乐编号，默认 piano。 */
    public static String getLightMusicId(Context c) {
        String v = getStr(c, K_LIGHT_ID, "");
        // A stored empty value also yields "piano", and setLightMusicId never stores an empty id.
        return v.isEmpty() ? "piano" : v;
    }

    public static void setLightMusicId(Context c, String id) {
        if (id == null || id.isEmpty()) return;
        setStr(c, K_LIGHT_ID, id);
    }

    /** 音乐助眠时长(分钟)，默认 30。 */
    public static int getLightMin(Context c) {
        return getInt(c, K_LIGHT_MIN, 30);
    }

    public static void setLightMin(Context c, int v) {
        setInt(c, K_LIGHT_MIN, v);
    }

    // ---- 场景（混音预设）----
    // 每个场景一行：name\tmainId\tauxId\tratio，行分隔符 \n

    /** [name, mainId, auxId(""=无), ratioStr] */
    public static List<String[]> getScenes(Context c) {
        List<String[]> out = new ArrayList<>();
        // Each line holds the name, main id, auxiliary id and ratio, separated by tabs.
        String raw = getStr(c, K_SCENES, "");
        if (raw.isEmpty()) return out;
        for (String ln : raw.split("\n")) {
            if (ln.trim().isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so "a\tb\t\t" yields four fields instead
            // of two and is kept. Lines with fewer than four fields are skipped, and any fields
            // beyond four are ignored.
            String[] a = ln.split("\t", -1);
            if (a.length >= 4) {
                // The ratio stays a string here; callers parse it themselves.
                out.add(new String[]{a[0], a[1], a[2], a[3]});
            }
        }
        return out;
    }

    public static void addScene(Context c, String name, String mainId, String auxId,
                                int auxRatio) {
        // A name that is blank after trimming, or a missing main id, is rejected and nothing is
        // written.
        if (name == null || name.trim().isEmpty() || mainId == null || mainId.isEmpty()) return;
        name = name.trim();
        List<String[]> all = getScenes(c);
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        // Rebuilds the whole blob: a scene with the same trimmed name is replaced in place,
        // keeping its position, and a null auxId is written as empty.
        for (String[] s : all) {
            if (s[0].equals(name)) {
                sb.append(name).append('\t').append(mainId).append('\t')
                        .append(auxId == null ? "" : auxId).append('\t').append(auxRatio).append('\n');
                found = true;
            } else {
                sb.append(s[0]).append('\t').append(s[1]).append('\t').append(s[2])
                        .append('\t').append(s[3]).append('\n');
            }
        }
        // A new name is appended last, so the list stays in creation order.
        if (!found) {
            sb.append(name).append('\t').append(mainId).append('\t')
                    .append(auxId == null ? "" : auxId).append('\t').append(auxRatio).append('\n');
        }
        setStr(c, K_SCENES, sb.toString());
    }

    public static void deleteScene(Context c, String name) {
        // The name is compared exactly, without trimming, so callers pass it as saved; every
        // matching line is removed, and an emptied list stores an empty string.
        List<String[]> all = getScenes(c);
        StringBuilder sb = new StringBuilder();
        for (String[] s : all) {
            if (s[0].equals(name)) continue;
            sb.append(s[0]).append('\t').append(s[1]).append('\t').append(s[2])
                    .append('\t').append(s[3]).append('\n');
        }
        setStr(c, K_SCENES, sb.toString());
    }

    public static String getNightTime(Context c) {
        // Falls back to "06:30" when unset; the value is kept as text and not validated.
        return getStr(c, K_NIGHT_TIME, "06:30");
    }

    public static void setNightTime(Context c, String v) {
        setStr(c, K_NIGHT_TIME, v);
    }

    /** 上次评分。 */
    public static int getLastRating(Context c) {
        return getInt(c, K_LAST_RATING, 0);
    }

    public static void setLastRating(Context c, int v) {
        setInt(c, K_LAST_RATING, v);
    }

    public static int getThemeMode(Context c) {
        return getInt(c, K_THEME, ThemeMode.SYSTEM);
    }

    public static void setThemeMode(Context c, int v) {
        setInt(c, K_THEME, v);
    }

    /** 更新版本清单地址。 */
    public static String getUpdateUrl(Context c) {
        return getStr(c, K_UPDATE_URL, "https://app-host.example/zm/app/version.json");
    }

    public static void setUpdateUrl(Context c, String v) {
        setStr(c, K_UPDATE_URL, v);
    }

    /** 云备份接口地址。 */
    public static String getCloudApi(Context c) {
        return getStr(c, K_CLOUD_API, CloudBackup.API);
    }

    public static void setCloudApi(Context c, String v) {
        setStr(c, K_CLOUD_API, v);
    }

    /** 上次检查更新时间戳（按 int 存储）。 */
    public static long getLastCheck(Context c) {
        // Read as an int and widened to long, matching setLastCheck, which stores the value cast
        // to int.
        return getInt(c, K_LAST_CHECK, 0);
    }

    public static void setLastCheck(Context c, long v) {
        setInt(c, K_LAST_CHECK, (int) v);
    }

    // ---- 睡眠日志（JSON 数组，本地）----

    /** 日志 JSON 数组字符串，无则 "[]"。 */
    public static String getLogs(Context c) {
        // The "[]" default lets callers parse the value as an empty JSON array without a null
        // check; the content itself is not validated.
        return getStr(c, K_LOGS, "[]");
    }

    public static void setLogs(Context c, String v) {
        setStr(c, K_LOGS, v);
    }

    // ---- 版本信息 ----

    /** versionName（取不到返回 "?"）。 */
    public static String getVer(Context c) {
        try {
            // A null versionName, or any failure to read the package info, returns "?".
            String v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            return v != null ? v : "?";
        } catch (Throwable t) {
            return "?";
        }
    }

    public static int getBuild(Context c) {
        try {
            // Any failure to read the package info returns 0.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private Store() { /* 仅静态 */ }
}
