/*
 * Stand-in for the device framework's extended-format library (com.samsung.android.media), which
 * appends named data blocks to the end of an image or video file. It does the same work on the
 * file, in a trailer format of its own: each block is appended as its data, its name in UTF-8 and
 * a 16-byte footer (type, name length, data length and the magic "SEFB", little-endian ints), so
 * the blocks can be walked back from the end of the file. The options (file kind) are not needed
 * for that and are not used.
 */
package com.samsung.android.media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SemExtendedFormat {
    private static final int FOOTER_SIZE = 16;
    private static final int MAGIC = 0x42464553; // "SEFB" read as a little-endian int

    private SemExtendedFormat() {
    }

    /**
     * Returns the number of bytes appended; the file must exist.
     */
    public static int addData(File file, String dataName, byte[] data, int type, int options) throws IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }

        byte[] name = dataName.getBytes(StandardCharsets.UTF_8);
        ByteBuffer footer = ByteBuffer.allocate(FOOTER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(type).putInt(name.length).putInt(data.length).putInt(MAGIC);
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(data);
            out.write(name);
            out.write(footer.array());
        }
        return data.length + name.length + FOOTER_SIZE;
    }

    public static int addData(File file, String dataName, File dataFile, int type, int options) throws IOException {
        return addData(file, dataName, Files.readAllBytes(dataFile.toPath()), type, options);
    }

    /**
     * A file is valid when it ends with at least one well-formed block.
     */
    public static boolean isValidFile(File file) throws IOException {
        return !readTypes(file).isEmpty();
    }

    public static boolean hasData(File file, int type) throws IOException {
        return readTypes(file).contains(type);
    }

    /**
     * Walks the blocks from the end of the file back, stopping at the first footer that does not
     * fit.
     */
    private static List<Integer> readTypes(File file) throws IOException {
        List<Integer> types = new ArrayList<>();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long end = in.length();
            byte[] footer = new byte[FOOTER_SIZE];
            while (end >= FOOTER_SIZE) {
                in.seek(end - FOOTER_SIZE);
                in.readFully(footer);
                ByteBuffer fields = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN);
                int type = fields.getInt();
                long blockSize = FOOTER_SIZE + (long) fields.getInt() + fields.getInt();
                if (fields.getInt() != MAGIC || blockSize < FOOTER_SIZE || blockSize > end) {
                    break;
                }
                types.add(type);
                end -= blockSize;
            }
        }
        return types;
    }
}
