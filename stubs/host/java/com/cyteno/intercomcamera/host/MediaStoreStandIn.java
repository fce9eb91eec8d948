/*
 * Stand-in for the Android media provider (MediaStore), which the Robolectric host lacks: the
 * "media" authority with rows in memory and their bytes in a folder. It serves the insert, query
 * (_id, _display_name, mime_type, _size, date_modified), update, delete and openFile calls the app
 * makes; "external" and "external_primary" are the same volume.
 */
package com.cyteno.intercomcamera.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
    static class Row {
        long id;
        String collection;
        String name;
        File file;
    }

    final List<Row> rows = new ArrayList<Row>();
    long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** "images" or "video", the collection a uri names. */
    static String collection(Uri uri) {
        return uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
    }

    static String mimeType(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : lower.endsWith(".mp4") ? "video/mp4" : "video/quicktime";
    }

    synchronized Row find(Uri uri) {
        try {
            long id = ContentUris.parseId(uri);
            for (Row row : rows) if (row.id == id) return row;
        } catch (RuntimeException e) {
            // a collection uri names no row
        }
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Row row = new Row();
        row.id = nextId++;
        row.collection = collection(uri);
        row.name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File folder = new File(getContext().getFilesDir(), "mediastore");
        folder.mkdirs();
        row.file = new File(folder, row.id + "_" + row.name);
        try {
            row.file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        rows.add(row);
        return ContentUris.withAppendedId(uri, row.id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Row only = find(uri);
        for (Row row : rows) {
            // Selection, selection arguments and sort order are ignored in this stub, so every row
            // of the uri's collection matches and rows come back in insertion order, unlike
            // Android's media provider, which filters and sorts by them.
            if ((only != null && row != only) || !row.collection.equals(collection(uri))) continue;
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(MediaStore.MediaColumns._ID)) values[i] = row.id;
                else if (columns[i].equals(MediaStore.MediaColumns.DISPLAY_NAME)) values[i] = row.name;
                else if (columns[i].equals(MediaStore.MediaColumns.MIME_TYPE)) values[i] = mimeType(row.name);
                else if (columns[i].equals(MediaStore.MediaColumns.SIZE)) values[i] = row.file.length();
                else if (columns[i].equals(MediaStore.MediaColumns.DATE_MODIFIED)) values[i] = row.file.lastModified() / 1000;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Row row = find(uri);
        return row == null ? null : mimeType(row.name);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Values and selection are ignored in this stub, which only reports whether the uri names
        // a row, unlike Android's media provider, which writes the given columns into that row.
        return find(uri) == null ? 0 : 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Row row = find(uri);
        if (row == null) return 0;
        rows.remove(row);
        row.file.delete();
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Row row = find(uri);
        if (row == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode));
    }
}
