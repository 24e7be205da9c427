package com.samsung.android.camera.shadows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the EXIF and DNG writers of node-jni: a little-endian TIFF structure of chained
 * IFDs, used for the EXIF APP1 block of a JPEG (with its thumbnail) and for a DNG file; and puts
 * APP1 segments (EXIF, XMP) into a JPEG.
 */
final class Tiff {
    static final short BYTE = 1;
    static final short ASCII = 2;
    static final short SHORT = 3;
    static final short LONG = 4;
    static final short RATIONAL = 5;
    static final short UNDEFINED = 7;

    private static final class Entry {
        final int tag;
        final short type;
        final int count;
        final byte[] value;
        /** Index of the IFD whose offset this entry holds, or -1. */
        final int pointsToIfd;
        /** True when the value is the offset of the trailing data block. */
        final boolean pointsToData;

        Entry(int tag, short type, int count, byte[] value, int pointsToIfd, boolean pointsToData) {
            this.tag = tag;
            this.type = type;
            this.count = count;
            this.value = value;
            this.pointsToIfd = pointsToIfd;
            this.pointsToData = pointsToData;
        }
    }

    private final List<List<Entry>> mIfds = new ArrayList<>();
    private final List<Boolean> mChained = new ArrayList<>();
    private byte[] mData = new byte[0];

    /**
     * Starts a new IFD; chained IFDs follow each other through the next-IFD offset, the others
     * are reached through a pointer entry.
     */
    int newIfd(boolean chained) {
        mIfds.add(new ArrayList<>());
        mChained.add(chained);
        return mIfds.size() - 1;
    }

    void shorts(int ifd, int tag, int... values) {
        ByteBuffer b = le(values.length * 2);
        for (int v : values) b.putShort((short) v);
        add(ifd, new Entry(tag, SHORT, values.length, b.array(), -1, false));
    }

    void longs(int ifd, int tag, int... values) {
        ByteBuffer b = le(values.length * 4);
        for (int v : values) b.putInt(v);
        add(ifd, new Entry(tag, LONG, values.length, b.array(), -1, false));
    }

    void rational(int ifd, int tag, int numerator, int denominator) {
        add(ifd, new Entry(tag, RATIONAL, 1, le(8).putInt(numerator).putInt(denominator).array(), -1, false));
    }

    void bytes(int ifd, int tag, short type, byte[] values) {
        add(ifd, new Entry(tag, type, values.length, values, -1, false));
    }

    void ascii(int ifd, int tag, String value) {
        byte[] s = (value + "\0").getBytes(StandardCharsets.US_ASCII);
        add(ifd, new Entry(tag, ASCII, s.length, s, -1, false));
    }

    void pointer(int ifd, int tag, int targetIfd) {
        add(ifd, new Entry(tag, LONG, 1, new byte[4], targetIfd, false));
    }

    /**
     * A LONG entry holding the offset of the data block written after all IFDs.
     */
    void dataOffset(int ifd, int tag, byte[] data) {
        mData = data;
        add(ifd, new Entry(tag, LONG, 1, new byte[4], -1, true));
    }

    private void add(int ifd, Entry entry) {
        List<Entry> entries = mIfds.get(ifd);
        int i = 0;
        while (i < entries.size() && entries.get(i).tag < entry.tag) i++;
        entries.add(i, entry);
    }

    /**
     * The TIFF bytes: header, the IFDs with their out-of-line values, then the data block.
     */
    byte[] toBytes() {
        int[] ifdOffsets = new int[mIfds.size()];
        int offset = 8;
        for (int i = 0; i < mIfds.size(); i++) {
            ifdOffsets[i] = offset;
            offset += ifdSize(mIfds.get(i));
        }
        int dataOffset = offset;
        ByteBuffer out = le(offset + mData.length);
        out.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
        for (int i = 0; i < mIfds.size(); i++) {
            List<Entry> entries = mIfds.get(i);
            out.position(ifdOffsets[i]);
            out.putShort((short) entries.size());
            int extra = ifdOffsets[i] + 2 + entries.size() * 12 + 4;
            for (Entry e : entries) {
                out.putShort((short) e.tag).putShort(e.type).putInt(e.count);
                if (e.pointsToIfd >= 0) {
                    out.putInt(ifdOffsets[e.pointsToIfd]);
                } else if (e.pointsToData) {
                    out.putInt(dataOffset);
                } else if (e.value.length <= 4) {
                    byte[] inline = new byte[4];
                    System.arraycopy(e.value, 0, inline, 0, e.value.length);
                    out.put(inline);
                } else {
                    out.putInt(extra);
                    int mark = out.position();
                    out.position(extra);
                    out.put(e.value);
                    extra += (e.value.length + 1) & ~1;
                    out.position(mark);
                }
            }
            int next = 0;
            for (int j = i + 1; j < mIfds.size(); j++) {
                if (mChained.get(j)) {
                    next = ifdOffsets[j];
                    break;
                }
            }
            out.putInt(mChained.get(i) ? next : 0);
        }
        out.position(dataOffset);
        out.put(mData);
        return out.array();
    }

    private static int ifdSize(List<Entry> entries) {
        int size = 2 + entries.size() * 12 + 4;
        for (Entry e : entries) {
            if (e.value.length > 4 && e.pointsToIfd < 0 && !e.pointsToData) size += (e.value.length + 1) & ~1;
        }
        return size;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * EXIF orientation code for a rotation in degrees.
     */
    static int exifOrientation(int degrees) {
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return 6;
            case 180:
                return 3;
            case 270:
                return 8;
            default:
                return 1;
        }
    }

    /**
     * Puts an APP1 EXIF segment (the given TIFF bytes) right after the SOI marker of a JPEG.
     */
    static byte[] insertApp1(byte[] jpeg, byte[] tiff) {
        return putApp1(jpeg, "Exif\0\0", tiff, true);
    }

    /**
     * Puts an APP1 segment (the header, then the body) into a JPEG, right after the SOI marker
     * when first, else after the APP0 and APP1 segments that follow it; of those, one with the
     * same header is dropped.
     */
    static byte[] putApp1(byte[] jpeg, String header, byte[] body, boolean first) {
        byte[] id = header.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        int at = 2;
        while (at + 4 <= jpeg.length && (jpeg[at] & 0xff) == 0xff && (jpeg[at + 1] & 0xfe) == 0xe0) {
            int end = at + 2 + ((jpeg[at + 2] & 0xff) << 8 | (jpeg[at + 3] & 0xff));
            if (!Arrays.equals(jpeg, at + 4, Math.min(at + 4 + id.length, jpeg.length), id, 0, id.length)) {
                kept.write(jpeg, at, end - at);
            }
            at = end;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + id.length + body.length + 4);
        int length = 2 + id.length + body.length;
        out.write(jpeg, 0, 2);
        if (!first) out.writeBytes(kept.toByteArray());
        out.write(0xff);
        out.write(0xe1);
        out.write(length >> 8);
        out.write(length);
        out.writeBytes(id);
        out.writeBytes(body);
        if (first) out.writeBytes(kept.toByteArray());
        out.write(jpeg, at, jpeg.length - at);
        return out.toByteArray();
    }
}
