/*
 * A read-only ContentProvider that exposes exactly one file, cache/bootstrap/installed.apk, under
 * a single fixed URI built from the package name. Every entry point that takes a URI, except the
 * three write methods, passes it through resolveApkFile, which throws a SecurityException for any
 * other URI. openFile then opens the file read-only, query reports a display name and the file
 * size, and getType returns the APK MIME type. insert, delete and update always throw.
 */
package com.garnolio.guard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class InstallProvider extends ContentProvider {
    private static final String PACKAGE_TYPE = "application/vnd.android.package-archive";

    public static File getInstalledApkFile(Context context) {
        return new File(new File(context.getCacheDir(), "bootstrap"), "installed.apk");
    }

    public static Uri getContentUri(Context context) {
        // resolveApkFile compares incoming URIs to this value with Uri.equals, so a different
        // path, an added query or a fragment is rejected.
        return Uri.parse("content://" + context.getPackageName() + ".install/package.apk");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" passes. Modes such as "w", "rw" and "rt" are refused.
        if (!"r".equals(mode)) throw new SecurityException("安装包只允许读取");
        File file = resolveApkFile(uri);
        // ParcelFileDescriptor.open throws FileNotFoundException when the APK file does not exist
        // yet.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = resolveApkFile(uri);
        // A null projection gets the display name and size columns. Requested columns this
        // provider does not know are filled with null.
        String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("Moonshot-B2.00-独立安装包.apk");
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Called only for its URI check, so an unknown URI throws here instead of receiving a
        // type.
        resolveApkFile(uri);
        return PACKAGE_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("只读安装包");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读安装包");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("只读安装包");
    }

    public File resolveApkFile(Uri uri) {
        // Before the provider is attached, getContext is null, and every URI is rejected.
        if (getContext() == null || !getContentUri(getContext()).equals(uri)) {
            throw new SecurityException("安装包地址无效");
        }
        return getInstalledApkFile(getContext());
    }
}
