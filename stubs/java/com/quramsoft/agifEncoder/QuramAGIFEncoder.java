/*
 * Stand-in for the vendor animated-GIF encoder (com.quramsoft.agifEncoder). It is a small real
 * GIF89a encoder: start opens the file, each frame is reduced to a fixed 3-3-2 RGB palette (with
 * 4x4 ordered dithering when dither is set) and LZW-compressed, and finish writes the trailer.
 * The delay is in milliseconds and the repeat count is the loop extension's (0 loops forever,
 * -1 writes no loop extension). The vendor library's task count and write function have no use
 * here and are ignored.
 */
package com.quramsoft.agifEncoder;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class QuramAGIFEncoder {
    private static final int[] BAYER_4X4 = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    private int mDelay;
    private int mDispose;
    private int mLeft;
    private int mTop;
    private int mRepeat = -1;
    private int mGlobalWidth;
    private int mGlobalHeight;
    private int mWidth;
    private int mHeight;
    private int mTransparent = -1;
    private int mDither;
    private OutputStream mOut;

    public void setMaxTaskTP(int count) {
        // Frames are encoded on the caller's thread.
    }

    public void setDelay(int delay) {
        mDelay = delay;
    }

    public void setDispose(int dispose) {
        mDispose = dispose;
    }

    public void setPosition(int left, int top) {
        mLeft = left;
        mTop = top;
    }

    public void setRepeat(int repeat) {
        mRepeat = repeat;
    }

    public void setGlobalSize(int width, int height) {
        mGlobalWidth = width;
        mGlobalHeight = height;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * An RGB colour drawn as transparent, or -1 for none.
     */
    public void setTransparent(int color) {
        mTransparent = color;
    }

    public void setWriteFunc(int writeFunc) {
        // The frames are always written to the file given to start.
    }

    public void setDither(int dither) {
        mDither = dither;
    }

    public synchronized boolean start(String path) {
        try {
            mOut = new BufferedOutputStream(new FileOutputStream(path));
            mOut.write("GIF89a".getBytes());
            writeShort(mGlobalWidth);
            writeShort(mGlobalHeight);
            // Global colour table of 256 entries, 8 bits of colour resolution.
            mOut.write(0xF7);
            mOut.write(0);
            mOut.write(0);
            for (int i = 0; i < 256; i++) {
                mOut.write(((i >> 5) & 7) * 255 / 7);
                mOut.write(((i >> 2) & 7) * 255 / 7);
                mOut.write((i & 3) * 255 / 3);
            }
            if (mRepeat >= 0) {
                mOut.write(new byte[]{0x21, (byte) 0xFF, 11});
                mOut.write("NETSCAPE2.0".getBytes());
                mOut.write(new byte[]{3, 1});
                writeShort(mRepeat);
                mOut.write(0);
            }
            return true;
        } catch (IOException e) {
            closeQuietly();
            return false;
        }
    }

    public synchronized boolean addFrameTP(Bitmap bitmap) {
        if (mOut == null || bitmap == null) {
            return false;
        }

        if (mWidth > 0 && mHeight > 0 && (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        byte[] indices = new byte[argb.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                int offset = mDither != 0 ? BAYER_4X4[(y & 3) * 4 + (x & 3)] - 8 : 0;
                indices[y * width + x] = (byte) toPaletteIndex(pixel, offset);
            }
        }

        try {
            // Graphic control extension: disposal, delay in 1/100 s and the transparent index.
            boolean transparent = mTransparent >= 0;
            mOut.write(new byte[]{0x21, (byte) 0xF9, 4, (byte) (((mDispose & 7) << 2) | (transparent ? 1 : 0))});
            writeShort(mDelay / 10);
            mOut.write(transparent ? toPaletteIndex(mTransparent, 0) : 0);
            mOut.write(0);

            mOut.write(0x2C);
            writeShort(mLeft);
            writeShort(mTop);
            writeShort(width);
            writeShort(height);
            mOut.write(0);
            writeLzw(indices);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean finish() {
        if (mOut == null) {
            return false;
        }
        try {
            mOut.write(0x3B);
            mOut.close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            mOut = null;
        }
    }

    /**
     * offset is the dither threshold, -8..7; it moves each channel by up to half a palette step.
     */
    private static int toPaletteIndex(int rgb, int offset) {
        int r = clamp(((rgb >> 16) & 0xFF) + offset * 2);
        int g = clamp(((rgb >> 8) & 0xFF) + offset * 2);
        int b = clamp((rgb & 0xFF) + offset * 5);
        return (r >> 5) << 5 | (g >> 5) << 2 | (b >> 6);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * GIF LZW with 8-bit pixels: codes start at 9 bits, grow to 12, and the table is cleared when
     * it is full.
     */
    private void writeLzw(byte[] pixels) throws IOException {
        final int clearCode = 256;
        final int endCode = 257;
        mOut.write(8);
        SubBlockWriter bits = new SubBlockWriter(mOut);
        Map<Integer, Integer> table = new HashMap<>();
        int codeSize = 9;
        int nextCode = 258;

        bits.write(clearCode, codeSize);
        int prefix = pixels[0] & 0xFF;
        for (int i = 1; i < pixels.length; i++) {
            int pixel = pixels[i] & 0xFF;
            int key = (prefix << 8) | pixel;
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }

            bits.write(prefix, codeSize);
            // The decoder adds its entry one code later, so the size grows once the code just
            // written was the last that fit.
            if (nextCode == (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
            if (nextCode < 4096) {
                table.put(key, nextCode++);
            } else {
                bits.write(clearCode, codeSize);
                table.clear();
                codeSize = 9;
                nextCode = 258;
            }
            prefix = pixel;
        }
        bits.write(prefix, codeSize);
        if (nextCode == (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        bits.write(endCode, codeSize);
        bits.close();
    }

    private void writeShort(int value) throws IOException {
        mOut.write(value & 0xFF);
        mOut.write((value >> 8) & 0xFF);
    }

    private void closeQuietly() {
        try {
            if (mOut != null) {
                mOut.close();
            }
        } catch (IOException ignored) {
        }
        mOut = null;
    }

    /**
     * Packs codes least significant bit first into data sub-blocks of up to 255 bytes.
     */
    private static class SubBlockWriter {
        private final OutputStream mOut;
        private final byte[] mBlock = new byte[255];
        private int mBlockSize;
        private int mBits;
        private int mBitCount;

        SubBlockWriter(OutputStream out) {
            mOut = out;
        }

        void write(int code, int size) throws IOException {
            mBits |= code << mBitCount;
            mBitCount += size;
            while (mBitCount >= 8) {
                writeByte(mBits & 0xFF);
                mBits >>>= 8;
                mBitCount -= 8;
            }
        }

        void close() throws IOException {
            if (mBitCount > 0) {
                writeByte(mBits & 0xFF);
            }
            flush();
            mOut.write(0);
        }

        private void writeByte(int value) throws IOException {
            mBlock[mBlockSize++] = (byte) value;
            if (mBlockSize == mBlock.length) {
                flush();
            }
        }

        private void flush() throws IOException {
            if (mBlockSize > 0) {
                mOut.write(mBlockSize);
                mOut.write(mBlock, 0, mBlockSize);
                mBlockSize = 0;
            }
        }
    }
}
