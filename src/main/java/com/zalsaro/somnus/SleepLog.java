/*
 * Keeps sleep records as a JSON array string in Store: load parses the whole array into Rec
 * objects, add appends one, and save rewrites the entire array, so every change is a full
 * read-modify-write. report scans the last seven days of naps, counts them and averages the actual
 * minutes. It picks the duration with the most ratings of 4 or above, and conclude turns the
 * result into the text that weekSummary returns.
 */
package com.zalsaro.somnus;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 睡眠记录：计划时长、实际睡眠时长、评分；提供近一周的午睡周报。
    记录以 JSON 数组存于 Store。 */
public class SleepLog {

    public static final int MODE_NAP = 0;     // 午睡
    public static final int MODE_NIGHT = 1;   // 夜睡

    public static class Rec {
        public long ts;          // 记录时间戳（毫秒）
        public int mode;         // MODE_NAP / MODE_NIGHT
        public int planMin;      // 计划时长（分钟）
        public int realMin;      // 实际睡眠时长（分钟，0=未回报）
        public int rating;       // 评分，0=未评分

        public JSONObject toJson() throws Exception {
            JSONObject o = new JSONObject();
            o.put("ts", ts); o.put("mode", mode); o.put("planMin", planMin);
            o.put("realMin", realMin); o.put("rating", rating);
            return o;
        }
        /**
         * Missing keys default to 0, so a record without mode reads as MODE_NAP and one without
         * realMin as unreported.
         */
        public static Rec fromJson(JSONObject o) {
            Rec r = new Rec();
            r.ts = o.optLong("ts", 0); r.mode = o.optInt("mode", MODE_NAP);
            r.planMin = o.optInt("planMin", 0); r.realMin = o.optInt("realMin", 0);
            r.rating = o.optInt("rating", 0);
            return r;
        }
    }

    /** 读全部记录。 */
    public static List<Rec> load(Context ctx) {
        List<Rec> list = new ArrayList<>();
        try {
            String s = Store.getLogs(ctx);
            JSONArray arr = new JSONArray(s);
            // A bad element stops the loop but keeps the records read before it; an unparsable
            // array string yields an empty list.
            for (int i = 0; i < arr.length(); i++) list.add(Rec.fromJson(arr.getJSONObject(i)));
        } catch (Throwable t) { Diag.err("读取睡眠记录失败: " + t); }
        return list;
    }

    /** 写回全部记录。 */
    public static void save(Context ctx, List<Rec> list) {
        try {
            JSONArray arr = new JSONArray();
            for (Rec r : list) arr.put(r.toJson());
            Store.setLogs(ctx, arr.toString());
        } catch (Throwable t) { Diag.err("保存睡眠记录失败: " + t); }
    }

    /** 追加一条记录。 */
    public static void add(Context ctx, int mode, int planMin, int realMin, int rating) {
        try {
            // Appends to whatever load returned, so after a partial load the saved array holds
            // only the parsed records plus this one.
            List<Rec> list = load(ctx);
            Rec r = new Rec();
            r.ts = System.currentTimeMillis();
            r.mode = mode; r.planMin = planMin; r.realMin = realMin; r.rating = rating;
            list.add(r);
            save(ctx, list);
            Diag.log("记录睡眠 mode=" + mode + " plan=" + planMin + " real=" + realMin + " rating=" + rating);
        } catch (Throwable t) { Diag.err("追加睡眠记录失败: " + t); }
    }

    /**
     * Seven days in milliseconds, 604800000; report uses it as a window rolling back from now, not
     * a calendar week.
     */
    private static final long WEEK_MS = 7 * 24 * 60 * 60 * 1000L;

    /** 周报：近一周午睡统计 + 结论 + 检测出的最佳午睡时长。 */
    public static class WeekReport {
        public int napCount = 0;          // 周内午睡次数
        public int totalMin = 0;          // 实际睡眠时长合计（分钟）
        public int avgMin = 0;            // 平均每次实际睡眠时长（分钟）
        public int bestNapMin = 0;        // 最佳午睡时长（有高分记录时）
        public int ratedCount = 0;        // 评分 ≥4 的次数
        public String conclusion = "";    // 结论文案
    }

    /** 统计近一周午睡；评分 ≥4 的记录按时长（无实际时长时用计划时长）计数，次数最多者为最佳午睡时长。 */
    public static WeekReport report(Context ctx) {
        WeekReport w = new WeekReport();
        try {
            long cutoff = System.currentTimeMillis() - WEEK_MS;
            List<Rec> all = load(ctx);
            Map<Integer, Integer> bestCount = new HashMap<>(); // 时长 -> 高分次数
            for (Rec r : all) {
                if (r.ts < cutoff || r.mode != MODE_NAP) continue;
                w.napCount++;
                // Unreported naps add 0 here but still count in napCount, lowering the average: 50
                // minutes over 3 naps gives round(16.67) = 17.
                w.totalMin += r.realMin;
                if (r.rating >= 4) {
                    w.ratedCount++;
                    // Keys on the exact actual minutes, falling back to planned minutes when none
                    // was reported; high-rated naps of 20, 20 and 30 minutes give {20: 2, 30: 1}
                    // and a best of 20.
                    int key = r.realMin > 0 ? r.realMin : r.planMin;
                    Integer c = bestCount.containsKey(key) ? bestCount.get(key) : 0;
                    bestCount.put(key, c + 1);
                }
            }
            if (w.napCount > 0) w.avgMin = Math.round((float) w.totalMin / w.napCount);
            // 取高分次数最多的时长
            int bestKey = 0; int bestN = 0;
            for (Map.Entry<Integer, Integer> e : bestCount.entrySet()) {
                // Strictly greater keeps the first entry reached on a tie, and HashMap iteration
                // order is unspecified; with no high ratings bestKey stays 0.
                if (e.getValue() > bestN) { bestN = e.getValue(); bestKey = e.getKey(); }
            }
            w.bestNapMin = bestKey;
            w.conclusion = conclude(w);
        } catch (Throwable t) { Diag.err("生成周报失败: " + t); }
        return w;
    }

    /** 生成结论文案。 */
    private static String conclude(WeekReport w) {
        if (w.napCount == 0) return "尚无记录，开始第一次午睡吧";
        StringBuilder sb = new StringBuilder();
        sb.append("本周午睡 ").append(w.napCount).append(" 次");
        if (w.avgMin > 0) sb.append("，平均 ").append(w.avgMin).append(" 分钟");
        // A best duration of 0 selects the prompt to rate naps instead.
        if (w.bestNapMin > 0) {
            sb.append("；你的最佳午睡时长是 ").append(w.bestNapMin).append(" 分钟，醒来最清醒");
        } else {
            sb.append("；醒后给个评分，就能算出你的最佳午睡时长");
        }
        return sb.toString();
    }

    /** 摘要 = 周报结论。 */
    public static String weekSummary(Context ctx) { return report(ctx).conclusion; }

    /** 记录时间戳格式化 MM-dd HH:mm。 */
    public static String formatTs(long ts) {
        // A fresh SimpleDateFormat per call avoids sharing the formatter, which is not
        // thread-safe; the default locale and time zone apply.
        try { return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(ts)); }
        catch (Throwable t) { return "?"; }
    }

    /** 今日 0 点（毫秒）。 */
    public static long todayStart() {
        // Midnight of the current day in the default time zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
