/*
 * Checks small helpers without launching the app. JsonUtils.readStringArray is run on arrays, null
 * elements, non-arrays and a null stream. QueryBuilder is run on how it joins clauses and how it
 * queries and deletes on an in-memory SQLite table, and on the inputs it refuses.
 * StorageUtils.writeStreamToMediaFile is run on a whole stream and on one that breaks midway.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

    /**
     * Turns text into UTF-8 bytes, the stream form that readStringArray reads.
     */
    private static ByteArrayInputStream json(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readStringArrayReadsStringsAndRefusesBadInput() {
        assertArrayEquals(new String[]{"a", "b"}, JsonUtils.readStringArray(json("[\"a\", \"b\"]")));
        // A null element is dropped rather than kept, so only one entry remains.
        assertArrayEquals(new String[]{"a"}, JsonUtils.readStringArray(json("[\"a\", null]")));
        // An object in place of an array, and a null stream, both give null rather than an
        // exception.
        assertNull(JsonUtils.readStringArray(json("{\"a\": 1}")));
        assertNull(JsonUtils.readStringArray(null));
    }

    @Test
    public void queryBuilderJoinsClausesWithTheirArguments() {
        // create(null) opens a database held only in memory.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE items(path TEXT, type TEXT)");
        db.execSQL("INSERT INTO items VALUES (?, ?), (?, ?), (?, ?)",
                new Object[]{"a.jpg", "photo", "b.mp4", "video", "c.jpg", "photo"});

        // Each non-empty clause is bracketed and joined with AND, and its arguments are appended
        // in order; the empty clause adds nothing.
        QueryBuilder builder = new QueryBuilder().table("items")
                .where("type=? OR path=?", "photo", "b.mp4").where("path<>?", "c.jpg").where("");
        assertEquals("(type=? OR path=?) AND (path<>?)", builder.getSelection());
        List<String> paths = new ArrayList<>();
        try (Cursor c = builder.query(db, new String[]{"path"}, "path")) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        // The first clause matches all three rows, and path<>c.jpg drops c.jpg; ordered by path,
        // a.jpg and b.mp4 remain.
        assertEquals(List.of("a.jpg", "b.mp4"), paths);

        // delete uses the same selection and removes those two rows; a null clause adds no
        // condition, so the one row left is deleted, and 1 + 2 gives 3.
        assertEquals(2, builder.delete(db));
        assertEquals(3, new QueryBuilder().table("items").where(null).delete(db) + 2);
    }

    @Test
    public void aDownloadIsWrittenWholeOrCutOffMidwayLeavesNoFileAndSaysSo() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        assertTrue(StorageUtils.writeStreamToMediaFile(new ByteArrayInputStream(new byte[50000]), folder.getPath(), "whole.bin", null));
        assertEquals(50000, new File(folder, "whole.bin").length());
        // Yields 50000 bytes and then throws on the next read, like a connection lost midway.
        InputStream cut = new SequenceInputStream(new ByteArrayInputStream(new byte[50000]), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection lost");
            }
        });
        assertFalse(StorageUtils.writeStreamToMediaFile(cut, folder.getPath(), "cut.bin", null));
        // A failed write must also remove its partial file.
        assertFalse(new File(folder, "cut.bin").exists());
    }

    @Test(expected = IllegalArgumentException.class)
    public void queryBuilderRefusesArgumentsWithoutSelection() {
        // Arguments without a selection are refused as soon as where is called.
        new QueryBuilder().where("", "x");
    }

    @Test(expected = IllegalStateException.class)
    public void queryBuilderNeedsATable() {
        // A builder that was never given a table fails on delete with IllegalStateException.
        new QueryBuilder().delete(SQLiteDatabase.create(null));
    }
}
