package com.garnolio.guard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 安装包生成产物的缓存清理。
 *
 * <p>清理范围有两层：
 * <ul>
 *   <li>根目录下的安装包产物：{@code installed.apk} / {@code installed.tmp} /
 *       {@code signed.apk} / {@code unsigned.apk}；
 *   <li>{@code job-<uuid>} 任务目录：删除其中的最终包、未签名包与完成标记文件，再删除目录本身。
 * </ul>
 * 只认固定的已知文件名和任务目录名，其余条目保留。遇到意外类型时报错而不删除。
 */
abstract class PackagingCache {
    /** 清理缓存目录中已知的安装产物和任务目录，其余条目保留。 */
    public static void cleanCacheDirectory(File cache) throws IOException {
        Path cachePath = cache.toPath();
        // A linked cache root is refused so that listing and deleting never follow it elsewhere.
        if (Files.isSymbolicLink(cachePath)) {
            throw new IOException("安装缓存目录无效");
        }
        if (!cache.isDirectory() && !cache.mkdirs()) {
            throw new IOException("无法创建安装缓存目录");
        }
        // listFiles() returns null on an I/O error, not an empty array.
        File[] entries = cache.listFiles();
        if (entries == null) {
            throw new IOException("无法读取安装缓存目录");
        }
        for (File entry : entries) {
            String name = entry.getName();
            // 只按已知产物名清理。
            boolean finalOrRetired = name.equals("installed.apk")
                    || name.equals("installed.tmp")
                    || name.equals("signed.apk")
                    || name.equals("unsigned.apk");
            if (finalOrRetired) {
                deleteStaleFile(entry);
                continue;
            }
            // Only lowercase-hex UUID names match; anything else, including uppercase, is left
            // alone.
            boolean stagingSession = name.matches(
                    "job-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
            if (!stagingSession) {
                continue;
            }
            // 任务目录若是符号链接，只删除链接本身。
            if (Files.isSymbolicLink(entry.toPath())) {
                Files.delete(entry.toPath());
                continue;
            }
            if (!entry.isDirectory()) {
                throw new IOException("安装任务缓存格式错误");
            }
            // Only these four files are removed. Any other file left in the job directory makes
            // the delete below fail.
            for (File nestedName : new File[]{new File(entry, "signed.apk"),
                    new File(entry, "unsigned.apk"), new File(entry, "complete.bin"),
                    new File(entry, "complete.tmp")}) {
                deleteStaleFile(nestedName);
            }
            if (!entry.delete()) {
                throw new IOException("无法清理上次生成的缓存，请重新打开安装器");
            }
        }
    }

    /** 删除一个普通文件或符号链接；其他类型的条目报错。 */
    public static void deleteStaleFile(File file) throws IOException {
        // The link is tested first because exists() follows links, and a broken link would read as
        // absent.
        if (Files.isSymbolicLink(file.toPath())) {
            Files.delete(file.toPath());
            return;
        }
        if (!file.exists()) {
            return;
        }
        // A directory or special file carrying a known name is reported, not removed.
        if (!file.isFile() || !file.delete()) {
            throw new IOException("无法清理旧安装包");
        }
    }
}
