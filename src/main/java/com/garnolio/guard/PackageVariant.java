package com.garnolio.guard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 读取 APK 条目，并按条目类型改写包名、资源引用与内嵌页面中的 assets 路径。
 *
 * <p>读取循环内穿插取消检查，避免大文件处理过程中错过取消信号。
 */
final class PackageVariant {
    private PackageVariant() {
    }

    /** 把 APK 内条目读入内存，同时校验取消/超时与条目大小上限。 */
    public static byte[] read(
            ZipFile source, ZipEntry entry, PackagingProgress p)
            throws IOException {
        // getSize() returns -1 when the size is unknown, so this pre-check then passes and the
        // streaming check below enforces the same 64 MiB (67108864-byte) limit.
        if (entry.getSize() > 67108864L) {
            throw new IOException("安装包条目超过 64 MiB 限制");
        }
        try (InputStream input = source.getInputStream(entry);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Cancellation and timeout are checked once per chunk of at most 32 KiB, so a
                // large entry cannot run past a cancel.
                p.checkActive();
                // This sum stays within int range because the buffer never exceeds 64 MiB plus one
                // 32 KiB chunk.
                if (output.size() + read > 67108864) {
                    throw new IOException("安装包条目超过容量限制");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * 按条目类型对单个条目做对应的二进制改写。
     */
    public static byte[] transform(
            ZipFile source, ZipEntry entry, String originalPackage,
            String replacementPackage, String replacementAppName,
            PackagingProgress progress, VariantNames names)
            throws IOException {
        String entryName = entry.getName();
        byte[] data = read(source, entry, progress);
        progress.checkActive();
        // Only these two entries get the package-identity rewrite, and the last argument is true
        // only for the manifest.
        if (entryName.equals("AndroidManifest.xml")
                || entryName.equals("resources.arsc")) {
            // 先改写安装身份，再按重命名映射改写类型引用；任一步失败即中止。
            data = NativeCore.patchResources(data, originalPackage,
                    replacementPackage, replacementAppName,
                    entryName.equals("AndroidManifest.xml"));
            if (data == null) {
                throw new IOException("安装身份资源重建失败");
            }
            data = NativeCore.remapResources(data,
                    names.toJson());
            if (data == null) {
                throw new IOException("安装包类型引用重建失败");
            }
        } else if (entryName.startsWith("res/") && entryName.endsWith(".xml")) {
            // 组件 xml 内的类名引用按同一份重命名映射改写。
            String json = names.toJson();
            data = NativeCore.remapResources(data, json);
            if (data == null) {
                throw new IOException("组件资源引用重建失败");
            }
        } else if (entryName.matches("classes([2-9]|[1-9][0-9]+)?\\.dex")) {
            // dex 中的包名与类型引用交给 DexVariant 改写。
            data = DexVariant.replacePackage(
                    data, originalPackage, replacementPackage,
                    progress, names);
        } else if (entryName.startsWith("assets/")
                && (entryName.endsWith(".html")
                || entryName.endsWith(".js")
                || entryName.endsWith(".css"))) {
            // 内嵌页面、脚本中引用的 assets 路径随重命名映射同步替换。
            String text = new String(data, StandardCharsets.UTF_8);
            for (Map.Entry<String, String> pair
                    : names.renamedResources.entrySet()) {
                // This is a plain substring replace of the path relative to assets/, applied in
                // map iteration order. For example, renaming "assets/a.js" to "assets/x/b.js"
                // turns every "a.js" in the text into "x/b.js".
                if (pair.getKey().startsWith("assets/")) {
                    text = text.replace(
                            pair.getKey().substring("assets/".length()),
                            pair.getValue().substring("assets/".length()));
                }
            }
            data = text.getBytes(StandardCharsets.UTF_8);
        }
        // This final check stops the job if cancellation or timeout happened during the rewrite.
        progress.checkActive();
        return data;
    }
}
