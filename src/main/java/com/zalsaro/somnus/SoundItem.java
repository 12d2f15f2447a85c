/*
 * Holds one sound's metadata. The source code tells built-in items from imported ones, and only
 * imported items count as deletable. Fields are fixed at construction except durationMs and
 * category.
 */
package com.zalsaro.somnus;

public class SoundItem {
    public static final int SRC_BUILTIN = 0;     // 内置
    public static final int SRC_IMPORTED = 1;     // 导入

    public final String id;              // 稳定 id
    public final String name;            // 显示名
    public final int source;             // SRC_BUILTIN / SRC_IMPORTED
    public final String file;         // 磁盘文件名
    public final long bytes;          // 文件大小（字节）
    public long durationMs;           // 媒体时长
    public final String originUri;    // 原始来源 uri
    public String category = "sleep"; // 分类 id（默认 sleep）

    public SoundItem(String id, String name, int source, String file, long bytes, long durationMs, String originUri) {
        this.id = id; this.name = name; this.source = source; this.file = file;
        this.bytes = bytes; this.durationMs = durationMs; this.originUri = originUri;
    }

    public String sizeText() {
        if (bytes <= 0) return "";
        // Below 1 MiB the size shows as whole kilobytes rounded down (900,000 bytes → "878 KB");
        // above it shows one decimal (1,500,000 → "1.4 MB"). Zero or a negative size gives an
        // empty string.
        if (bytes < 1024*1024) return (bytes/1024)+" KB";
        return String.format("%.1f MB", bytes/1024.0/1024.0);
    }
    public boolean isBuiltin() { return source==SRC_BUILTIN; }
    public boolean isDeletable() { return source==SRC_IMPORTED; }   // 仅导入的可删除
    public boolean isImported() { return source==SRC_IMPORTED; }
}
