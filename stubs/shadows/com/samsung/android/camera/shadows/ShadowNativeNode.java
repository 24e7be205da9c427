package com.samsung.android.camera.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.util.Size;

import com.samsung.android.camera.core2.container.ExtraPreviewInfo;
import com.samsung.android.camera.core2.container.SlowMotionEvent;
import com.samsung.android.camera.core2.node.NativeNode;
import com.samsung.android.camera.core2.util.BufferInfo;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the native library "node-jni" behind core2.node.NativeNode: the per-node native
 * engines reached through one command bus. On load it registers a type converter per class the
 * commands use; a node keeps its callbacks and the last frame it was given. Commands are answered
 * from a table keyed by node id and command key, else by their return type: status commands
 * succeed (Boolean true, Integer 0), image commands return the input image passed through (or
 * the last frame given, for the make commands of multi-frame engines), the JPEG encoder encodes
 * through Bitmap with an EXIF block and thumbnail, the EXIF writers put the EXIF block of the
 * metadata given (with the thumbnail given) into the JPEG, the XMP injector writes the panorama
 * XMP of the sizes given into the file, the DNG writer writes the raw data as a DNG, the
 * detecting engines (the food engines too) post what they find in the frame's pixels (its bright
 * region, for event detection the motion between frames) through their callbacks, the beauty
 * engine its faces only while its face detection is on; so does the single bokeh engine (its
 * preview status, a capture's SEF data); the wide selfie engine lays the frames of a capture side
 * by side, and the out-focus engine answers the focused lens position and posts its SEF parts.
 */
@Implements(NativeNode.class)
public class ShadowNativeNode {
    /**
     * The classes the library registers a converter for; a class's handle is its index plus 1.
     * Classes not in the build are skipped.
     */
    private static final String[] CONVERTER_CLASSES = {
            "java.lang.Integer", "java.lang.Long", "java.lang.Boolean", "java.lang.Float", "java.lang.String",
            "[B", "[I", "[[I", "[J", "[F",
            "android.util.Size", "[Landroid.util.Size;", "android.graphics.Rect", "[Landroid.graphics.Rect;",
            "android.graphics.Point", "[Landroid.hardware.camera2.params.Face;",
            "com.samsung.android.camera.core2.util.DirectBuffer",
            "com.samsung.android.camera.core2.util.BufferInfo",
            "com.samsung.android.camera.core2.util.ImageInfo$StrideInfo",
            "com.samsung.android.camera.core2.util.JpegUtils$JpegMetadata",
            "com.samsung.android.camera.core2.util.DngUtils$DngMetadata",
            "com.samsung.android.camera.core2.container.ExtraCaptureInfo",
            "com.samsung.android.camera.core2.container.ExtraPreviewInfo",
            "[Lcom.samsung.android.camera.core2.container.FaceRecognitionFeatureData;",
            "[Lcom.samsung.android.camera.core2.container.SlowMotionEvent;",
            "com.samsung.android.camera.core2.node.jpeg.JpegNodeBase$CompressConfiguration",
            "com.samsung.android.camera.core2.node.allInFocus.arcsoft.AllInFocusNodeBase$AllInFocusCaptureParam",
            "com.samsung.android.camera.core2.node.food.depthFood.DepthFoodNodeBase$DepthFoodParam",
            "com.samsung.android.camera.core2.node.humanSegmentation.HumanSegmentationNodeBase$HumanSegmentationInitParam",
            "com.samsung.android.camera.core2.node.humanSegmentation.HumanSegmentationNodeBase$HumanSegmentationProcessParam",
            "com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase$LocaltmInitParam",
            "com.samsung.android.camera.core2.node.outfocus.OutFocusNodeBase$OutFocusParameter",
            "com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase$PanoramaCaptureParam",
            "com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase$PanoramaCaptureResult",
            "com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase$PanoramaInitParam",
            "com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase$SingleBokehCaptureParam",
            "com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase$SrDeblurInitParam",
            "com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase$UltraLensDistortionParam",
            "com.samsung.android.camera.core2.node.wideselfie.WideSelfieNodeBase$WideSelfieCaptureParam",
            "com.samsung.android.camera.core2.node.wideselfie.WideSelfieNodeBase$WideSelfieInitParam",
            "int",
    };

    private static final int NATIVE_FORMAT_NV21 = 18;
    /** A wide selfie is at most three frames wide: a whole frame and eight quarters. */
    private static final int MAX_WIDE_SELFIE_STRIPS = 9;
    private static final int JPEG_MAX_APP1_SIZE = 65533;

    /**
     * What a command does, beyond what its return type asks for.
     */
    private interface Behaviour {
        Object run(Node node, Class<?> retClass, Object[] args);
    }

    private static final Map<Long, Behaviour> BEHAVIOURS = new HashMap<>();

    private static void on(int nodeId, int key, Behaviour behaviour) {
        BEHAVIOURS.put(((long) nodeId << 32) | (key & 0xffffffffL), behaviour);
    }

    static {
        // JPEG: ExternalJpegNode encodes and decodes, BasicJpegNode (with its thumbnail) and
        // ExifManageNode write the EXIF of the metadata into the JPEG.
        on(900100, 0, (node, ret, args) -> node.encodeJpeg(args[0], (DirectBuffer) args[1], args[2]));
        on(900100, 1, (node, ret, args) -> decodeJpeg((DirectBuffer) args[0], (Integer) args[2]));
        on(1000100, 0, (node, ret, args) -> writeExif((DirectBuffer) args[0], Integer.MAX_VALUE,
                (DirectBuffer) args[1], args[2]));
        on(240, 1, (node, ret, args) -> writeExif((DirectBuffer) args[0], (Integer) args[1], null, args[2]));
        on(240, 2, (node, ret, args) -> writeExif((DirectBuffer) args[0], (Integer) args[1], null, args[2]));
        // XMP injector: the panorama XMP of the cropped and full sizes into the file, for a
        // horizontal (0) or vertical (1) picture.
        on(270, 0, (node, ret, args) -> injectPanoramaXmp((String) args[0], (Size) args[1], (Integer) args[2], false));
        on(270, 1, (node, ret, args) -> injectPanoramaXmp((String) args[0], (Size) args[1], (Integer) args[2], true));
        on(2100100, 5, (node, ret, args) -> decodeJpeg((DirectBuffer) args[0], (Integer) args[2]));
        // HEIF: the EXIF block for the metadata is posted before the command returns.
        on(300, 1, (node, ret, args) -> node.post(1, exif(args[0], null)));
        // DNG with and without thumbnail: the raw data written as a DNG.
        on(180, 100, (node, ret, args) -> dng((DirectBuffer) args[0], args[2]));
        on(180, 101, (node, ret, args) -> dng((DirectBuffer) args[0], args[1]));
        // Engines writing into a separate output buffer: the input is passed through to it.
        // Single bokeh capture: the input passed through, and its SEF data posted.
        on(1500100, 102, (node, ret, args) -> node.reportBokehSef(4, args, copy(args[0], args[1], ret)));
        on(1500200, 102, (node, ret, args) -> node.reportBokehSef(4, args, copy(args[0], args[1], ret)));
        on(2300100, 106, (node, ret, args) -> copy(args[1], args[0], ret));
        on(3400100, 103, (node, ret, args) -> copy(args[1], args[0], ret));
        on(3500100, 101, (node, ret, args) -> copy(args[1], args[0], ret));
        // Detecting engines: palm, faces for beauty and bokeh, human tracking, facial attribute,
        // gestures.
        on(120, 3, (node, ret, args) -> node.report(1, args, ret));
        // The beauty engine's face detection is off until its mode command turns it on.
        on(100400, 10, (node, ret, args) -> {
            node.faceDetection = (Boolean) args[0];
            return null;
        });
        on(100400, 101, (node, ret, args) -> node.faceDetection ? node.report(1, args, ret)
                : node.byReturnType(ret, null));
        // Single bokeh preview: the faces, then the preview status with the focused rectangles.
        on(1500100, 101, (node, ret, args) -> node.reportBokehStatus(7, args, node.report(1, args, ret)));
        on(1500200, 101, (node, ret, args) -> node.reportBokehStatus(7, args, node.report(1, args, ret)));
        on(700100, 101, (node, ret, args) -> node.report(1, args, ret));
        on(700200, 101, (node, ret, args) -> node.report(1, args, ret));
        on(400100, 101, (node, ret, args) -> node.report(1, args, ret));
        on(400100, 102, (node, ret, args) -> node.report(1, args, ret));
        on(300100, 101, (node, ret, args) -> node.report(1, args, ret));
        on(310100, 101, (node, ret, args) -> node.report(1, args, ret));
        // Wide selfie: a capture lays its frames side by side and is posted as one NV21 picture
        // on stop.
        on(1600100, 2, (node, ret, args) -> node.clearStrips(0));
        on(1600100, 3, (node, ret, args) -> node.clearStrips(null));
        on(1600100, 4, (node, ret, args) -> node.takeStrip(args));
        on(1600100, 5, (node, ret, args) -> node.stitchStrips());
        // Slow motion event detection: init and release start over, each frame is compared with
        // the one before, and the result request posts the motion found through callback 1.
        on(1800100, 100, (node, ret, args) -> node.startOver(ret));
        on(1800100, 104, (node, ret, args) -> node.startOver(ret));
        on(1800100, 102, (node, ret, args) -> node.motion.add(frameOf(args, node.size)));
        on(1800100, 103, (node, ret, args) -> node.post(1, node.motion.events()));
        // Food regions: the engine keeps the preview size it was made for and the seed point it
        // was given, and posts the bright region of the preview frame in its layout (saliency
        // {left, top, right, bottom, shape}, depth {shape, top, left, bottom, right}).
        for (int foodNode : new int[]{1900100, 2000100}) {
            on(foodNode, 100, (node, ret, args) -> {
                node.size = (Size) args[0];
                return null;
            });
            on(foodNode, 102, (node, ret, args) -> {
                node.seedPoint = (Point) args[0];
                return null;
            });
        }
        on(1900100, 101, (node, ret, args) -> node.foodRegion(frameOf(args, node.size), false));
        on(2000100, 101, (node, ret, args) -> node.foodRegion(
                frameOf(new Object[]{args[0], field(args[2], "previewStrideInfo")}, node.size), true));
        // Out-focus: the prepare answers the lens position to hold for the near shot (the
        // focused lens position, or -1, the AF error, when AF has not focused); making the
        // picture posts the SEF parts the engine adds around the shots (its metadata first, the
        // focus map of the last shot, where it is brighter than its mean, after them) and passes
        // the last shot through.
        on(0x82, 5, (node, ret, args) -> node.outFocusPrepare(args[0]));
        on(0x82, 3, (node, ret, args) -> {
            node.shots = (Integer) args[1] + 1;
            return 0;
        });
        on(0x82, 4, (node, ret, args) -> node.outFocusMake(ret));
    }

    private static final Map<Long, Class<?>> sConverterClasses = new ConcurrentHashMap<>();
    private static final Map<Long, Node> sNodes = new ConcurrentHashMap<>();
    private static long sNextNodeRef = 1;

    @RealObject
    private NativeNode mRealNativeNode;

    @Resetter
    public static void reset() {
        sNodes.clear();
    }

    /**
     * Runs the Java loadLibrary, then, on the first load, what the library's JNI_OnLoad does:
     * register the type converters.
     */
    @Implementation
    public static void loadLibrary() {
        NativeNodeReflector nativeNode = reflector(NativeNodeReflector.class);
        boolean firstLoad = nativeNode.getTypeConverters() == null;
        nativeNode.loadLibrary();
        if (!firstLoad) return;
        ClassLoader loader = NativeNode.class.getClassLoader();
        for (int i = 0; i < CONVERTER_CLASSES.length; i++) {
            Class<?> clazz;
            try {
                clazz = "int".equals(CONVERTER_CLASSES[i]) ? int.class : Class.forName(CONVERTER_CLASSES[i], false, loader);
            } catch (ClassNotFoundException e) {
                continue;
            }
            sConverterClasses.put(i + 1L, clazz);
            nativeNode.putTypeConverter(clazz, i + 1L);
        }
    }

    @Implementation
    protected boolean loadNativeNode(int key) {
        long ref;
        synchronized (ShadowNativeNode.class) {
            ref = sNextNodeRef++;
        }
        sNodes.put(ref, new Node(key));
        reflector(NativeNodeReflector.class, mRealNativeNode).setNativeNodeRef(ref);
        return true;
    }

    @Implementation
    protected void releaseNativeNode(long nativeNodeRef) {
        sNodes.remove(nativeNodeRef);
    }

    @Implementation
    protected void setNativeCallback(long nativeNodeRef, int key, NativeNode.NativeCallback callback,
            long[] newTypeConverters) {
        Node node = sNodes.get(nativeNodeRef);
        if (node == null) return;
        Class<?>[] argClasses = new Class<?>[3];
        for (int i = 0; i < 3; i++) argClasses[i] = sConverterClasses.get(newTypeConverters[i]);
        node.callbacks.put(key, new Callback(callback, argClasses));
    }

    @Implementation
    protected Object _nativeCall(long nativeNodeRef, int key, long newTypeConverter, int argCount,
            long getTypeConverter0, long getTypeConverter1, long getTypeConverter2, Object arg0, Object arg1,
            Object arg2) {
        Node node = sNodes.get(nativeNodeRef);
        if (node == null) return null;
        Object[] args = new Object[Math.min(argCount, 3)];
        System.arraycopy(new Object[]{arg0, arg1, arg2}, 0, args, 0, args.length);
        Class<?> retClass = sConverterClasses.get(newTypeConverter);
        synchronized (node) {
            return node.call(key, retClass, args);
        }
    }

    @ForType(NativeNode.class)
    interface NativeNodeReflector {
        @Static
        @Direct
        void loadLibrary();

        @Static
        void putTypeConverter(Class<?> clazz, long typeConverter);

        @Static
        @Accessor("TypeConverters")
        Map<Class<?>, Long> getTypeConverters();

        @Accessor("mNativeNodeRef")
        void setNativeNodeRef(long ref);
    }

    private static final class Callback {
        final NativeNode.NativeCallback callback;
        final Class<?>[] argClasses;

        Callback(NativeNode.NativeCallback callback, Class<?>[] argClasses) {
            this.callback = callback;
            this.argClasses = argClasses;
        }
    }

    /**
     * An image found among a command's arguments: its memory and geometry.
     */
    private static final class Frame {
        ByteBuffer memory;
        /** The buffer to pass through, or null; width is 0 when no argument gave the geometry. */
        DirectBuffer buffer;
        int width;
        int height;
        int rowStride;
        int heightSlice;
        long timestamp = -1;
    }

    /**
     * The state of one native node.
     */
    private static final class Node {
        final int id;
        final Map<Integer, Callback> callbacks = new ConcurrentHashMap<>();
        Size size;
        Frame lastFrame;
        /** The packed NV21 strips a wide selfie capture has taken, in sweep order. */
        final List<byte[]> strips = new ArrayList<>();
        int stripHeight;
        Motion motion = new Motion();
        Point seedPoint;
        int lensPosition;
        int shots;
        boolean faceDetection;

        Node(int id) {
            this.id = id;
        }

        Object call(int key, Class<?> retClass, Object[] args) {
            for (Object arg : args) {
                if (arg instanceof Size) size = (Size) arg;
            }
            Frame frame = frameOf(args, size);
            if (frame != null && frame.buffer != null) lastFrame = frame;
            Behaviour behaviour = BEHAVIOURS.get(((long) id << 32) | (key & 0xffffffffL));
            if (behaviour != null) return behaviour.run(this, retClass, args);
            return byReturnType(retClass, frame);
        }

        Object byReturnType(Class<?> retClass, Frame frame) {
            if (retClass == null) return null;
            if (retClass == Boolean.class) return Boolean.TRUE;
            if (retClass == Integer.class) return 0;
            if (retClass == Long.class) return 0L;
            if (retClass == Float.class) return 0f;
            if (retClass == DirectBuffer.class) {
                Frame source = frame != null ? frame : lastFrame;
                return source == null || source.buffer == null ? null : copyOf(source.buffer);
            }
            if (retClass == byte[].class) {
                return frame == null || frame.width == 0 ? null : Pixels.foregroundMask(frame.memory, frame.width, frame.height, frame.rowStride);
            }
            return null;
        }

        /**
         * Finds the bright region of the frame in the arguments and, when there is one, posts it
         * through the callback with its arguments built by their classes. The command succeeds.
         */
        Object report(int callbackKey, Object[] args, Class<?> retClass) {
            Frame frame = frameOf(args, size);
            Callback callback = callbacks.get(callbackKey);
            if (frame != null && frame.width > 0 && callback != null) {
                Rect region = Pixels.brightRegion(frame.memory, frame.width, frame.height, frame.rowStride);
                if (region != null) {
                    Object echo = null;
                    for (Object arg : args) {
                        if (!(arg instanceof Long) && !(arg instanceof Integer) && arg != null && echo == null) echo = arg;
                    }
                    Object[] values = new Object[3];
                    for (int i = 0; i < 3; i++) {
                        values[i] = valueOf(callback.argClasses[i], region, frame.timestamp, echo);
                    }
                    callback.callback.onPostEventFromNative(values[0], values[1], values[2]);
                }
            }
            return byReturnType(retClass, null);
        }

        /**
         * Posts the bokeh status through the callback: 0, the effect applies, with the bright
         * region of the frame as the focused rectangle when the frame has one. Returns the result
         * given.
         */
        Object reportBokehStatus(int callbackKey, Object[] args, Object result) {
            Frame frame = frameOf(args, size);
            Callback callback = callbacks.get(callbackKey);
            if (frame != null && frame.width > 0 && callback != null) {
                Rect region = Pixels.brightRegion(frame.memory, frame.width, frame.height, frame.rowStride);
                if (region != null) callback.callback.onPostEventFromNative(0, new Rect[]{region}, null);
            }
            return result;
        }

        Object clearStrips(Object result) {
            strips.clear();
            return result;
        }

        /**
         * Takes a wide selfie frame: the first one whole, each later one by the quarter at its
         * right edge, where the sweep brings in the new view, and notifies each as captured (0).
         * At the widest picture it notifies the last frame (1) and refuses more.
         */
        Object takeStrip(Object[] args) {
            Frame frame = frameOf(args, size);
            if (frame == null || frame.width == 0) return -1;
            if (strips.size() >= MAX_WIDE_SELFIE_STRIPS) {
                post(1, 1);
                return 1;
            }
            int stripWidth = strips.isEmpty() ? frame.width : (frame.width / 4) & ~1;
            int left = frame.width - stripWidth;
            int chroma = frame.rowStride * frame.heightSlice;
            byte[] strip = new byte[Pixels.nv21Size(stripWidth, frame.height)];
            for (int y = 0; y < frame.height; y++) {
                frame.memory.get(y * frame.rowStride + left, strip, y * stripWidth, stripWidth);
            }
            for (int y = 0; y < frame.height / 2; y++) {
                frame.memory.get(chroma + y * frame.rowStride + left, strip, (frame.height + y) * stripWidth, stripWidth);
            }
            strips.add(strip);
            stripHeight = frame.height;
            post(1, 0);
            return 0;
        }

        /**
         * Lays the taken strips side by side into one NV21 picture and posts it, after progress
         * 100, through the result callback (picture, size, no motion data); with no strip taken
         * it posts error 0.
         */
        Object stitchStrips() {
            if (strips.isEmpty()) return post(0, 0);
            int height = stripHeight;
            int width = 0;
            for (byte[] strip : strips) width += strip.length * 2 / 3 / height;
            DirectBuffer picture = DirectBuffer.allocate(Pixels.nv21Size(width, height));
            ByteBuffer out = bytesOf(picture);
            int left = 0;
            for (byte[] strip : strips) {
                int stripWidth = strip.length * 2 / 3 / height;
                for (int y = 0; y < height * 3 / 2; y++) {
                    out.put(y * width + left, strip, y * stripWidth, stripWidth);
                }
                left += stripWidth;
            }
            strips.clear();
            post(3, 100);
            Callback result = callbacks.get(4);
            if (result != null) result.callback.onPostEventFromNative(picture, new Size(width, height), null);
            return 0;
        }

        Object startOver(Class<?> retClass) {
            motion = new Motion();
            return byReturnType(retClass, null);
        }

        /**
         * Posts the bright region of the frame with the seed point through callback 1, in the
         * rectangle shape (0); a flat frame gives no region.
         */
        Object foodRegion(Frame frame, boolean depthLayout) {
            Callback callback = callbacks.get(1);
            Rect region = frame == null || frame.width == 0 ? null
                    : Pixels.brightRegion(frame.memory, frame.width, frame.height, frame.rowStride);
            if (callback != null && region != null) {
                int[] layout = depthLayout
                        ? new int[]{0, region.top, region.left, region.bottom, region.right}
                        : new int[]{region.left, region.top, region.right, region.bottom, 0};
                callback.callback.onPostEventFromNative(layout, seedPoint == null ? null : new Point(seedPoint), null);
            }
            return null;
        }

        Object outFocusPrepare(Object parameter) {
            int lensPositionCurrent = (Integer) field(parameter, "lensPositionCurrent");
            lensPosition = (Integer) field(parameter, "afResult") == 1 && lensPositionCurrent > 0 ? lensPositionCurrent : -1;
            return lensPosition;
        }

        Object outFocusMake(Class<?> retClass) {
            Callback sefData = callbacks.get(3);
            Frame frame = lastFrame;
            if (sefData != null && frame != null && frame.width > 0) {
                byte[] metadata = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(frame.width).putInt(frame.height).putInt(shots).putInt(lensPosition).array();
                sefData.callback.onPostEventFromNative(metadata, 0, null);
                sefData.callback.onPostEventFromNative(
                        Pixels.foregroundMask(frame.memory, frame.width, frame.height, frame.rowStride), shots + 1, null);
            }
            return byReturnType(retClass, null);
        }

        /**
         * Posts a bokeh capture's SEF data through the callback: the bright region of the frame
         * as the metadata, its foreground mask as the depth map. Returns the result given.
         */
        Object reportBokehSef(int callbackKey, Object[] args, Object result) {
            Frame frame = frameOf(args, size);
            Callback callback = callbacks.get(callbackKey);
            if (frame != null && frame.width > 0 && callback != null) {
                Rect region = Pixels.brightRegion(frame.memory, frame.width, frame.height, frame.rowStride);
                byte[] metadata = (byte[]) valueOf(byte[].class, region != null ? region : new Rect(), -1, null);
                byte[] depth = Pixels.foregroundMask(frame.memory, frame.width, frame.height, frame.rowStride);
                callback.callback.onPostEventFromNative(metadata, depth, null);
            }
            return result;
        }

        Object post(int callbackKey, Object value) {
            Callback callback = callbacks.get(callbackKey);
            if (callback != null) callback.callback.onPostEventFromNative(value, null, null);
            return null;
        }

        /**
         * Encodes the NV21 (or RGBA) input to a JPEG through Bitmap, with an EXIF block from the
         * metadata; when the metadata asks for a thumbnail, it goes into the EXIF block and is
         * posted (as NV21) through callback 2. Progress 100 is posted through callback 1.
         */
        Object encodeJpeg(Object config, DirectBuffer input, Object metadata) {
            Frame frame = frameOf(new Object[]{input}, null);
            int width = frame != null ? frame.width : (Integer) field(metadata, "jpegWidth");
            int height = frame != null ? frame.height : (Integer) field(metadata, "jpegHeight");
            int rowStride = (Integer) field(config, "rowStride");
            int heightSlice = (Integer) field(config, "heightSlice");
            ByteBuffer memory = bytesOf(input);
            int[] argb;
            if ((Integer) field(config, "format") == NATIVE_FORMAT_NV21) {
                argb = Pixels.nv21ToArgb(memory, width, height, rowStride > 0 ? rowStride : width,
                        heightSlice > 0 ? heightSlice : height);
            } else {
                argb = new int[width * height];
                for (int i = 0; i < argb.length; i++) {
                    argb[i] = (memory.get(i * 4 + 3) & 0xff) << 24 | (memory.get(i * 4) & 0xff) << 16
                            | (memory.get(i * 4 + 1) & 0xff) << 8 | (memory.get(i * 4 + 2) & 0xff);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
            byte[] jpeg = compress(bitmap, (Integer) field(config, "quality"));
            byte[] thumbnail = null;
            int thumbnailWidth = metadata == null ? 0 : (Integer) field(metadata, "jpegThumbnailWidth");
            int thumbnailHeight = metadata == null ? 0 : (Integer) field(metadata, "jpegThumbnailHeight");
            if (thumbnailWidth > 0 && thumbnailHeight > 0) {
                Bitmap small = Bitmap.createScaledBitmap(bitmap, thumbnailWidth, thumbnailHeight, true);
                for (int quality = 50; quality >= 10; quality -= 10) {
                    thumbnail = compress(small, quality);
                    if (thumbnail.length < JPEG_MAX_APP1_SIZE - 1024) break;
                }
                int[] smallArgb = new int[thumbnailWidth * thumbnailHeight];
                small.getPixels(smallArgb, 0, thumbnailWidth, 0, 0, thumbnailWidth, thumbnailHeight);
                DirectBuffer nv21 = DirectBuffer.allocate(Pixels.nv21Size(thumbnailWidth, thumbnailHeight));
                ByteBuffer nv21Memory = bytesOf(nv21);
                Pixels.argbToNV21(smallArgb, thumbnailWidth, thumbnailHeight, nv21Memory);
                Callback thumbnailCallback = callbacks.get(2);
                if (thumbnailCallback != null) {
                    thumbnailCallback.callback.onPostEventFromNative(nv21, new Size(thumbnailWidth, thumbnailHeight),
                            NATIVE_FORMAT_NV21);
                }
            }
            bitmap.recycle();
            if (metadata != null) {
                byte[] exif = exif(metadata, thumbnail);
                if (exif.length > JPEG_MAX_APP1_SIZE) exif = exif(metadata, null);
                jpeg = Tiff.insertApp1(jpeg, java.util.Arrays.copyOfRange(exif, 6, exif.length));
            }
            Callback progress = callbacks.get(1);
            if (progress != null) progress.callback.onPostEventFromNative(100, null, null);
            return bufferOf(jpeg);
        }
    }

    /**
     * Motion in a run of preview frames: a frame moved when more than 1 in 100 of its sampled
     * luma values differ by more than 8 from the frame before. The event runs from the first to
     * the last frame that moved, in milliseconds from the first frame.
     */
    private static final class Motion {
        byte[] lastLuma;
        long firstTimestamp = -1;
        long start = -1;
        long end = -1;

        Object add(Frame frame) {
            if (frame == null || frame.width == 0) return 1;
            int step = Math.max(1, Math.min(frame.width, frame.height) / 64);
            byte[] luma = new byte[((frame.height + step - 1) / step) * ((frame.width + step - 1) / step)];
            int i = 0;
            for (int y = 0; y < frame.height; y += step) {
                for (int x = 0; x < frame.width; x += step) {
                    luma[i++] = frame.memory.get(y * frame.rowStride + x);
                }
            }
            if (firstTimestamp < 0) firstTimestamp = frame.timestamp;
            if (lastLuma != null) {
                int changed = 0;
                for (int j = 0; j < luma.length; j++) {
                    if (Math.abs((luma[j] & 0xff) - (lastLuma[j] & 0xff)) > 8) changed++;
                }
                if (changed * 100 > luma.length) {
                    // The timestamps come in microseconds.
                    long time = (frame.timestamp - firstTimestamp) / 1000;
                    if (start < 0) start = time;
                    end = time;
                }
            }
            lastLuma = luma;
            return 0;
        }

        SlowMotionEvent[] events() {
            return start < 0 ? new SlowMotionEvent[0] : new SlowMotionEvent[]{new SlowMotionEvent(start, end)};
        }
    }

    private static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * A callback argument of the given class, from the region found in the frame.
     */
    private static Object valueOf(Class<?> clazz, Rect region, long timestamp, Object echo) {
        if (clazz == null) return null;
        if (clazz == Rect.class) return new Rect(region);
        if (clazz == Rect[].class) return new Rect[]{new Rect(region)};
        if (clazz == Face[].class) return new Face[]{new Face(new Rect(region), 100)};
        if (clazz == Long.class) return timestamp;
        if (clazz == Integer.class) return 1;
        if (clazz == Boolean.class) return Boolean.TRUE;
        if (clazz == int[].class) return new int[]{region.left, region.top, region.right, region.bottom};
        if (clazz == float[].class) return new float[]{region.left, region.top, region.right, region.bottom};
        if (clazz == byte[].class) {
            return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(region.left).putInt(region.top).putInt(region.right).putInt(region.bottom).array();
        }
        if (clazz == Object.class) return echo;
        return null;
    }

    /**
     * The first image among the arguments with what geometry the other arguments (or the node's
     * Size) give: an ImageBuffer, a BufferInfo, a DirectBuffer with stride info, a native Image
     * context, or a parameter object holding a buffer, size and stride info.
     */
    private static Frame frameOf(Object[] args, Size nodeSize) {
        Frame frame = new Frame();
        ImageInfo.StrideInfo strideInfo = null;
        Size size = nodeSize;
        for (Object arg : args) {
            if (arg instanceof ImageInfo.StrideInfo) strideInfo = (ImageInfo.StrideInfo) arg;
            if (arg instanceof Size) size = (Size) arg;
            if (arg instanceof ExtraPreviewInfo) {
                ExtraPreviewInfo info = (ExtraPreviewInfo) arg;
                frame.rowStride = info.rowStride;
                frame.heightSlice = info.heightSlice;
                frame.timestamp = info.timeStamp;
            }
            if (arg instanceof Long && ShadowNativeUtils.imageOf((Long) arg) == null) frame.timestamp = (Long) arg;
        }
        for (Object arg : args) {
            if (arg instanceof ImageBuffer) {
                ImageInfo info = ((ImageBuffer) arg).getImageInfo();
                frame.buffer = (DirectBuffer) arg;
                if (info.getSize() != null) size = info.getSize();
                if (info.getStrideInfo() != null) strideInfo = info.getStrideInfo();
                if (frame.timestamp < 0) frame.timestamp = info.getTimestamp();
            } else if (arg instanceof DirectBuffer) {
                frame.buffer = (DirectBuffer) arg;
            } else if (arg instanceof BufferInfo) {
                BufferInfo info = (BufferInfo) arg;
                frame.buffer = info.imageBuffer;
                size = info.imageSize;
                strideInfo = info.strideInfo;
            } else if (arg instanceof Long && ShadowNativeUtils.imageOf((Long) arg) != null) {
                Image image = ShadowNativeUtils.imageOf((Long) arg);
                frame.memory = image.getPlanes()[0].getBuffer();
                frame.rowStride = image.getPlanes()[0].getRowStride();
                size = new Size(image.getWidth(), image.getHeight());
                if (frame.timestamp < 0) frame.timestamp = image.getTimestamp();
            } else if (arg != null && arg.getClass().getName().startsWith("com.samsung.")
                    && field(arg, "buffer") instanceof DirectBuffer) {
                frame.buffer = (DirectBuffer) field(arg, "buffer");
                size = (Size) field(arg, "size");
                strideInfo = (ImageInfo.StrideInfo) field(arg, "strideInfo");
            } else {
                continue;
            }
            break;
        }
        if (frame.buffer != null) frame.memory = bytesOf(frame.buffer);
        if (frame.memory == null) return null;
        if (size == null) return frame.buffer == null ? null : frame;
        frame.width = size.getWidth();
        frame.height = size.getHeight();
        if (strideInfo != null) {
            frame.rowStride = strideInfo.getRowStride();
            frame.heightSlice = strideInfo.getHeightSlice();
        }
        if (frame.rowStride <= 0) frame.rowStride = frame.width;
        if (frame.heightSlice <= 0) frame.heightSlice = frame.height;
        return frame;
    }

    private static ByteBuffer bytesOf(DirectBuffer buffer) {
        ByteBuffer byteBuffer = buffer.rentByteBuffer();
        buffer.returnByteBuffer(byteBuffer);
        return byteBuffer.duplicate().clear();
    }

    private static DirectBuffer bufferOf(byte[] bytes) {
        DirectBuffer buffer = DirectBuffer.allocate(bytes.length);
        bytesOf(buffer).put(bytes);
        return buffer;
    }

    private static DirectBuffer copyOf(DirectBuffer source) {
        ByteBuffer memory = bytesOf(source);
        DirectBuffer copy = DirectBuffer.allocate(memory.capacity());
        bytesOf(copy).put(memory);
        return copy;
    }

    /**
     * Copies the image memory of one argument into the buffer of another (a DirectBuffer or a
     * BufferInfo), as far as both reach.
     */
    private static Object copy(Object from, Object to, Class<?> retClass) {
        ByteBuffer src = bytesOf(from instanceof BufferInfo ? ((BufferInfo) from).imageBuffer : (DirectBuffer) from);
        ByteBuffer dst = bytesOf(to instanceof BufferInfo ? ((BufferInfo) to).imageBuffer : (DirectBuffer) to);
        src.limit(Math.min(src.capacity(), dst.capacity()));
        dst.put(src);
        return retClass == Integer.class ? (Object) 0 : Boolean.TRUE;
    }

    /**
     * Decodes the JPEG of the given length in the buffer to packed NV21, or null.
     */
    private static DirectBuffer decodeJpeg(DirectBuffer jpeg, Integer length) {
        ByteBuffer memory = bytesOf(jpeg);
        byte[] bytes = new byte[Math.min(length, memory.capacity())];
        memory.get(bytes);
        ByteBuffer nv21 = Pixels.decodeJpegToNV21(bytes, bytes.length);
        if (nv21 == null) return null;
        DirectBuffer result = DirectBuffer.allocate(nv21.capacity());
        bytesOf(result).put(nv21);
        return result;
    }

    /**
     * The JPEG of the given length in the buffer with the EXIF block for the metadata in its APP1
     * segment, with the thumbnail JPEG when given and the block still fits the segment.
     */
    private static DirectBuffer writeExif(DirectBuffer jpeg, int length, DirectBuffer thumbnail, Object metadata) {
        byte[] exif = exif(metadata, thumbnail == null ? null : arrayOf(thumbnail, Integer.MAX_VALUE));
        if (exif.length > JPEG_MAX_APP1_SIZE) exif = exif(metadata, null);
        return bufferOf(Tiff.insertApp1(arrayOf(jpeg, length), java.util.Arrays.copyOfRange(exif, 6, exif.length)));
    }

    private static byte[] arrayOf(DirectBuffer buffer, int length) {
        ByteBuffer memory = bytesOf(buffer);
        byte[] bytes = new byte[Math.min(length, memory.capacity())];
        memory.get(bytes);
        return bytes;
    }

    /**
     * Writes the panorama XMP (GPano) into the JPEG file. The full panorama is the full size
     * long along the sweep (across a horizontal picture, down a vertical one) and as wide as the
     * crop across it, the crop centred along it. Answers 0, or -1 when the file is not rewritten.
     */
    private static int injectPanoramaXmp(String path, Size cropped, int fullSize, boolean vertical) {
        int fullWidth = vertical ? cropped.getWidth() : fullSize;
        int fullHeight = vertical ? fullSize : cropped.getHeight();
        String xmp = String.format(Locale.UK, "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
                + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">"
                + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
                + "<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\""
                + " GPano:ProjectionType=\"equirectangular\" GPano:UsePanoramaViewer=\"True\""
                + " GPano:CroppedAreaImageWidthPixels=\"%d\" GPano:CroppedAreaImageHeightPixels=\"%d\""
                + " GPano:FullPanoWidthPixels=\"%d\" GPano:FullPanoHeightPixels=\"%d\""
                + " GPano:CroppedAreaLeftPixels=\"%d\" GPano:CroppedAreaTopPixels=\"%d\"/>"
                + "</rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>",
                cropped.getWidth(), cropped.getHeight(), fullWidth, fullHeight,
                (fullWidth - cropped.getWidth()) / 2, (fullHeight - cropped.getHeight()) / 2);
        try {
            Path file = Paths.get(path);
            Files.write(file, Tiff.putApp1(Files.readAllBytes(file), "http://ns.adobe.com/xap/1.0/\0",
                    xmp.getBytes(StandardCharsets.UTF_8), false));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * "Exif\0\0" and the TIFF block for the JPEG metadata, with the thumbnail JPEG when given.
     */
    static byte[] exif(Object metadata, byte[] thumbnail) {
        Tiff tiff = new Tiff();
        int ifd0 = tiff.newIfd(true);
        int exifIfd = tiff.newIfd(false);
        int width = (Integer) field(metadata, "jpegWidth");
        int height = (Integer) field(metadata, "jpegHeight");
        tiff.longs(ifd0, 0x0100, width);
        tiff.longs(ifd0, 0x0101, height);
        int orientation = (Integer) field(metadata, "orientation");
        tiff.shorts(ifd0, 0x0112, Tiff.exifOrientation(orientation == Integer.MIN_VALUE ? 0 : orientation));
        String time = (String) field(metadata, "time");
        if (time != null) {
            tiff.ascii(ifd0, 0x0132, time);
            tiff.ascii(exifIfd, 0x9003, time);
        }
        tiff.pointer(ifd0, 0x8769, exifIfd);
        tiff.bytes(exifIfd, 0x9000, Tiff.UNDEFINED, new byte[]{'0', '2', '3', '0'});
        int iso = (Integer) field(metadata, "iso");
        if (iso != Integer.MIN_VALUE) tiff.shorts(exifIfd, 0x8827, iso);
        // The F-number and focal length come in hundredths.
        int fnum = (Integer) field(metadata, "fnum");
        if (fnum != Integer.MIN_VALUE) tiff.rational(exifIfd, 0x829d, fnum, 100);
        int focalLength = (Integer) field(metadata, "focalLength");
        if (focalLength != Integer.MIN_VALUE) tiff.rational(exifIfd, 0x920a, focalLength, 100);
        tiff.longs(exifIfd, 0xa002, width);
        tiff.longs(exifIfd, 0xa003, height);
        if (thumbnail != null) {
            int ifd1 = tiff.newIfd(true);
            tiff.shorts(ifd1, 0x0103, 6);
            tiff.dataOffset(ifd1, 0x0201, thumbnail);
            tiff.longs(ifd1, 0x0202, thumbnail.length);
        }
        byte[] body = tiff.toBytes();
        byte[] exif = new byte[6 + body.length];
        System.arraycopy("Exif\0\0".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, exif, 0, 6);
        System.arraycopy(body, 0, exif, 6, body.length);
        return exif;
    }

    /**
     * A DNG of the 16-bit raw data: one CFA image with the size, pattern, levels, orientation
     * and time of the metadata.
     */
    private static DirectBuffer dng(DirectBuffer raw, Object metadata) {
        int width = (Integer) field(metadata, "image_width");
        int height = (Integer) field(metadata, "image_height");
        ByteBuffer memory = bytesOf(raw);
        byte[] data = new byte[Math.min(width * height * 2, memory.capacity())];
        memory.get(data);
        Tiff tiff = new Tiff();
        int ifd0 = tiff.newIfd(true);
        tiff.longs(ifd0, 0x00fe, 0);
        tiff.longs(ifd0, 0x0100, width);
        tiff.longs(ifd0, 0x0101, height);
        tiff.shorts(ifd0, 0x0102, 16);
        tiff.shorts(ifd0, 0x0103, 1);
        tiff.shorts(ifd0, 0x0106, 32803);
        tiff.dataOffset(ifd0, 0x0111, data);
        tiff.shorts(ifd0, 0x0112, (Integer) field(metadata, "orientation"));
        tiff.shorts(ifd0, 0x0115, 1);
        tiff.longs(ifd0, 0x0116, height);
        tiff.longs(ifd0, 0x0117, data.length);
        tiff.shorts(ifd0, 0x011c, 1);
        String time = (String) field(metadata, "date_time");
        if (time != null) tiff.ascii(ifd0, 0x0132, time);
        tiff.shorts(ifd0, 0x828d, 2, 2);
        tiff.bytes(ifd0, 0x828e, Tiff.BYTE, cfaPattern((Integer) field(metadata, "cfa_pattern")));
        tiff.bytes(ifd0, 0xc612, Tiff.BYTE, new byte[]{1, 4, 0, 0});
        tiff.ascii(ifd0, 0xc614, "core2");
        int[] blackLevel = (int[]) field(metadata, "black_level_repeat");
        if (blackLevel != null && blackLevel.length == 4) {
            tiff.shorts(ifd0, 0xc619, 2, 2);
            tiff.longs(ifd0, 0xc61a, blackLevel);
        }
        int whiteLevel = (Integer) field(metadata, "white_level");
        if (whiteLevel != Integer.MIN_VALUE) tiff.longs(ifd0, 0xc61d, whiteLevel);
        return bufferOf(tiff.toBytes());
    }

    /**
     * The 2x2 CFA colours (0 red, 1 green, 2 blue) of a sensor colour filter arrangement.
     */
    private static byte[] cfaPattern(int arrangement) {
        switch (arrangement) {
            case 1:
                return new byte[]{1, 0, 2, 1};
            case 2:
                return new byte[]{1, 2, 0, 1};
            case 3:
                return new byte[]{2, 1, 1, 0};
            default:
                return new byte[]{0, 1, 1, 2};
        }
    }

    /**
     * A field of an object by name, searched up its classes, or null when there is none.
     */
    private static Object field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
