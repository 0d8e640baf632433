/*
 * Tests the label file format read by LabelFile and FileTypeKind. writeLabelFile builds a file
 * byte by byte: a little-endian header, an offset table, and length-prefixed records. textData
 * makes records of raw text. The tests then check that text data converts in place to text labels,
 * that records are read and written only within the file's count, and that headers with an unknown
 * type or a missing offset table are refused.
 */
package com.galmelor.pointer.lib.labelfile;

import static org.junit.Assert.*;

import com.galmelor.pointer.lib.map.layer.label.text.LabelRecord;
import com.galmelor.pointer.lib.map.layer.label.text.TextLabelFeature;
import com.galmelor.pointer.lib.map.source.LabelSource;

import gis.core.data.store.file.FileTypeKind;
import gis.core.data.store.file.StoreException;
import gis.core.map.layer.format.FormatDetector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LabelFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String base() {
        return new File(folder.getRoot(), "poi").getPath();
    }

    /**
     * A label file of the given type code whose records are the given bytes.
     */
    private String writeLabelFile(int type, byte[]... records) throws IOException {
        // Size is the 12-byte header plus one 4-byte offset per record, plus each record with its
        // 4-byte length. For "Oak" (19 bytes) and "Ель" (22 bytes, since each Cyrillic letter
        // takes 2 bytes in UTF-8) this is 12 + 8 + 23 + 26 = 69.
        int size = 12 + 4 * records.length;
        for (byte[] record : records) {
            size += 4 + record.length;
        }
        // The header holds the type code, the record count and a zero.
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(type).putInt(records.length).putInt(0);
        // Each offset points from the start of the file to a record's length prefix: 20 and 43 in
        // the two-record example.
        int offset = 12 + 4 * records.length;
        for (byte[] record : records) {
            b.putInt(offset);
            offset += 4 + record.length;
        }
        for (byte[] record : records) {
            b.putInt(record.length).put(record);
        }
        FileOutputStream out = new FileOutputStream(base() + ".ca");
        out.write(b.array());
        out.close();
        return base();
    }

    private static byte[] textData(float x, float y, int id, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // A text data record is x, y, id and the UTF-8 byte length, then the bytes, so 16 bytes
        // come before the text.
        return ByteBuffer.allocate(16 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(x).putFloat(y).putInt(id).putInt(bytes.length).put(bytes).array();
    }

    @Test
    public void textDataIsConvertedToTextLabels() throws IOException {
        writeLabelFile(1, textData(10, 20, 3, "Oak"), textData(-1, 2.5f, 4, "Ель"));
        assertEquals(FileTypeKind.Type.TEXTDATA, new FormatDetector(base()).detect());

        LabelFile file = LabelFile.open(base());
        LabelSource source = LabelSource.fromContext(RuntimeEnvironment.getApplication());
        // Conversion rewrites the file's type to TEXTLABEL and adds each record's size and
        // measured width from the label source.
        file.convertToLabels(source);
        assertEquals(FileTypeKind.Type.TEXTLABEL, file.getType());
        // Record numbers start at 1, so record 2 is the second label.
        TextLabelFeature second = new TextLabelFeature(file.readBuffer(2));
        file.close();

        assertEquals("Ель", second.text);
        assertEquals(4, second.id);
        assertEquals(-1f, second.x, 0f);
        assertEquals(2.5f, second.y, 0f);
        assertEquals(source.getTextSize(), second.size, 0f);
        assertTrue(second.size > 0);
        assertEquals(source.measureText("Ель"), second.width, 0f);
        // The conversion leaves only the one .ca file in the folder, with no extra or temporary
        // file beside it.
        assertEquals(1, folder.getRoot().list().length);
        assertEquals(FileTypeKind.Type.TEXTLABEL, new FormatDetector(base()).detect());
        // A second conversion must throw, because the file no longer holds text data.
        try {
            file.convertToLabels(source);
            fail("only text data converts");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void recordsOutsideTheFileOrNotWrittenAreRefused() throws IOException {
        String path = base() + ".ca";
        LabelRecord record = new LabelRecord(LabelSource.fromContext(RuntimeEnvironment.getApplication()));
        record.position = new float[]{1, 2};
        record.text = "x";
        // The file is made for 3 records, so numbers 1 to 3 are in range.
        FileTypeKind written = new FileTypeKind(path, 3, FileTypeKind.Type.TEXTLABEL, 0);
        written.writeRecord(2, record);
        try {
            // Record 4 is past the count of 3 and must be refused.
            written.writeRecord(4, record);
            fail();
        } catch (StoreException expected) {
        }
        written.close();

        LabelFile file = LabelFile.open(base());
        assertEquals("x", new TextLabelFeature(file.readBuffer(2)).text);
        // Only record 2 was written: 0 and 4 are outside 1 to 3, and records 1 and 3 were never
        // written, so all four must throw.
        for (int recordNo : new int[]{0, 1, 3, 4}) {
            try {
                file.readBuffer(recordNo);
                fail("record " + recordNo);
            } catch (StoreException expected) {
            }
        }
        file.close();

        // A file created for 2 POINT records and closed with none written must still open with its
        // header type.
        new FileTypeKind(path, 2, FileTypeKind.Type.POINT, 0).close();
        file = LabelFile.open(base());
        assertEquals("a file made with no record keeps its header", FileTypeKind.Type.POINT, file.getType());
        file.close();
    }

    @Test
    public void badHeaderIsRefused() throws IOException {
        // Before any file exists, detection gives UNKNOWN instead of throwing.
        assertEquals(FileTypeKind.Type.UNKNOWN, new FormatDetector(base()).detect());
        // Type code 7 with no records must be refused on open.
        writeLabelFile(7);
        try {
            LabelFile.open(base());
            fail("type 7");
        } catch (StoreException expected) {
        }
        FileOutputStream out = new FileOutputStream(base() + ".ca");
        // The header claims 2 records, but the file ends after 12 bytes, before any offset table.
        out.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(2).array());
        out.close();
        try {
            FileTypeKind.open(base());
            fail("table shorter than its count");
        } catch (StoreException expected) {
        }
    }
}
