/*
 * Drives Core2Provider through the application's content resolver at its files URI. Each insert
 * returns the URI of its new row. Update, delete and query work either on the whole table or on
 * files/<id>, where a caller's selection narrows the id further. The file helper builds the two
 * column values every row gets. The names helper reads rows back as "name type" strings so whole
 * lists can be compared.
 */
package com.samsung.android.camera.core2.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Core2Provider as the manifest registers it, through the content resolver.
 */
@RunWith(RobolectricTestRunner.class)
public class Core2ProviderTest {
    private static final Uri FILES = Uri.parse("content://com.samsung.android.camera.core2/files");

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues file(String displayName, int sefFileType) {
        ContentValues values = new ContentValues();
        values.put("_display_name", displayName);
        values.put("sef_file_type", sefFileType);
        return values;
    }

    /**
     * Each row becomes its display name, a space and its sef_file_type, as in "a.jpg -1". Sorting
     * by _id keeps the list in insert order.
     */
    private List<String> names(Uri uri, String selection, String... selectionArgs) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = mResolver.query(uri, new String[]{"_display_name", "sef_file_type"},
                selection, selectionArgs, "_id")) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0) + " " + cursor.getInt(1));
            }
        }
        return names;
    }

    @Test
    public void answersQueryInsertUpdateAndDeleteOnFilesAndOneFile() {
        Uri first = mResolver.insert(FILES, file("a.jpg", 2928));
        Uri second = mResolver.insert(FILES, file("b.jpg", 2928));
        // On a fresh table, ids are given out as 1 and 2 in insert order, so the returned URIs end
        // in /1 and /2.
        assertEquals(Uri.withAppendedPath(FILES, "1"), first);
        assertEquals(Uri.withAppendedPath(FILES, "2"), second);
        // A row the table can't take is no URI.
        ContentValues unknown = file("c.jpg", 2928);
        unknown.put("no_such_column", 1);
        assertNull(mResolver.insert(FILES, unknown));

        // files/# is that row, and the caller's selection too.
        assertEquals(0, mResolver.update(first, file("a.jpg", -1), "_display_name = ?", new String[]{"b.jpg"}));
        assertEquals(1, mResolver.update(first, file("a.jpg", -1), "_display_name = ?", new String[]{"a.jpg"}));
        assertEquals(List.of("a.jpg -1"), names(first, null));
        // The selection argument is passed as the string "2928", and only b.jpg still has that
        // type.
        assertEquals(List.of("b.jpg 2928"), names(FILES, "sef_file_type = ?", "2928"));

        // Row ids start at 1, so files/0 is no row.
        assertEquals(0, mResolver.delete(Uri.withAppendedPath(FILES, "0"), null, null));
        assertEquals(1, mResolver.delete(second, null, null));
        assertEquals(List.of("a.jpg -1"), names(FILES, null));
        // With no id in the URI, the selection alone picks the row, and deleting it empties the
        // table.
        assertEquals(1, mResolver.delete(FILES, "_display_name = ?", new String[]{"a.jpg"}));
        assertEquals(List.of(), names(FILES, null));
    }
}
