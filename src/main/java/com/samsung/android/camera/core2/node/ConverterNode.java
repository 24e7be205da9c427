/*
 * Converts pictures between an in-memory ImageBuffer and an ImageFile and passes the result on
 * through a node output port. Both picture input ports route to the processConvert overloads.
 * setPortType registers one OutputConfiguration under both the input and the output type, and
 * setOutputObj later fills in its target object by output type, so setPortType must be called
 * first. A file input is copied into a new ImageBuffer, while a buffer input goes into the
 * ImageFile given through setOutputObj; each failure reports onError and returns null.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConverterNode extends Node {
    private static final CLog.Tag CONVERTER_TAG = new CLog.Tag(ConverterNode.class.getSimpleName());

    /**
     * One instance is shared by both maps, so an object set by output type is seen when
     * processConvert looks the entry up by input type.
     */
    private static class OutputConfiguration<T> {
        private final PortType<T> outputType;
        private T outputObj;

        private OutputConfiguration(PortType<T> outputType) {
            this.outputType = outputType;
        }

        private void setOutputObj(T object) {
            outputObj = object;
        }
    }

    public interface NodeCallback {
        void onError();
    }

    /**
     * Keys are raw PortTypes; registering an input type again replaces its entry in this map,
     * while the old output-type entry stays in the other map.
     */
    private final Map<PortType, OutputConfiguration> mInputPortTypeMap;
    private final Map<PortType, OutputConfiguration> mOutputPortTypeMap;
    private final NodeCallback mNodeCallback;

    public ConverterNode(NodeCallback nodeCallback) {
        super(280, CONVERTER_TAG, false);
        mInputPortTypeMap = new ConcurrentHashMap<>();
        mOutputPortTypeMap = new ConcurrentHashMap<>();

        ConditionChecker.checkNotNull(nodeCallback, "callback");
        mNodeCallback = nodeCallback;

        // Both ports defer the need-process decision to needProcessPicture and hand the picture to
        // the overload matching its type.
        INPUTPORT_PICTURE_FILE.setCoreInterface(new CoreInterface<ImageFile>() {
            @Override
            public boolean needProcess() {
                return ConverterNode.this.needProcessPicture();
            }

            @Override
            public Object process(ImageFile picture, ExtraBundle extraBundle) {
                return ConverterNode.this.processConvert(picture, extraBundle);
            }
        });
        INPUTPORT_PICTURE_FILE.connectOutputPort(null);

        INPUTPORT_PICTURE.setCoreInterface(new CoreInterface<ImageBuffer>() {
            @Override
            public boolean needProcess() {
                return ConverterNode.this.needProcessPicture();
            }

            @Override
            public Object process(ImageBuffer picture, ExtraBundle extraBundle) {
                return ConverterNode.this.processConvert(picture, extraBundle);
            }
        });
        INPUTPORT_PICTURE.connectOutputPort(null);
    }

    /**
     * For example, setPortType(PORT_TYPE_PICTURE, t) followed by setOutputObj(t, file) lets a
     * buffer input be written into file.
     */
    public <T> void setPortType(PortType inputType, PortType<T> outputType) {
        CLog.v(CONVERTER_TAG, "setPortType - inputType %s, outputType %s",
                inputType, outputType);
        ConditionChecker.checkNotNull(inputType, "inputType");
        ConditionChecker.checkNotNull(outputType, "outputType");

        OutputConfiguration<T> converterConfiguration = new OutputConfiguration<>(outputType);
        mInputPortTypeMap.put(inputType, converterConfiguration);
        mOutputPortTypeMap.put(outputType, converterConfiguration);
    }

    public <T> void setOutputObj(PortType<T> type, T object) {
        CLog.v(CONVERTER_TAG, "setOutputObj - outputType %s, outputObj %s",
                type, object);
        ConditionChecker.checkNotNull(type, "outputType");
        ConditionChecker.checkNotNull(object, "outputObj");

        OutputConfiguration<T> converterConfiguration = mOutputPortTypeMap.get(type);

        // Fails when setPortType was never called with this output type.
        if (null == converterConfiguration) {
            throw new InvalidOperationException(
                    String.format(Locale.UK, "setOutputObj fail - can't find outputConfiguration for %s", type)
            );
        }

        converterConfiguration.setOutputObj(object);
    }

    protected Object processConvert(ImageFile picture, ExtraBundle extraBundle) {
        CLog.i(CONVERTER_TAG, "processConvert");

        // The entry is found by the input type of this overload, not by the output type.
        OutputConfiguration<?> converterConfiguration = mInputPortTypeMap.get(PORT_TYPE_PICTURE_FILE);

        if (null == converterConfiguration) {
            CLog.e(CONVERTER_TAG, "processConvert fail - can't find converterConfiguration for %s",
                    PORT_TYPE_PICTURE_FILE);
            mNodeCallback.onError();
            return null;
        }
        // For a file input, only ImageBuffer output is handled; any other output type reports an
        // error.
        if (ImageBuffer.class.equals(converterConfiguration.outputType.getType())) {
            try {
                long size = picture.length();
                // An empty file (length 0) is rejected; the long length is cast to int for the
                // allocation.
                if (size < 1) {
                    CLog.e(CONVERTER_TAG, "processConvert fail - picture file size(%d) is invalid", size);
                    mNodeCallback.onError();
                    return null;
                }
                ImageBuffer imageBuffer = ImageBuffer.allocate((int) size, picture.getImageInfo());
                imageBuffer.put(picture);
                // Rewound so the receiver reads the copied bytes from the start.
                imageBuffer.rewind();


                // Whatever set returns becomes the result of this process call.
                return set(getOutputPort(converterConfiguration.outputType), imageBuffer, extraBundle);
            } catch (IllegalArgumentException | InvalidOperationException e) {
                CLog.e(CONVERTER_TAG, "processConvert fail - " + e);
                mNodeCallback.onError();
                return null;
            }
        } else {
            CLog.e(CONVERTER_TAG, "processConvert fail - converting to %s is not supported yet",
                    converterConfiguration.outputType.getType());
            mNodeCallback.onError();
            return null;
        }
    }

    protected Object processConvert(ImageBuffer picture, ExtraBundle extraBundle) {
        CLog.i(CONVERTER_TAG, "processConvert");

        OutputConfiguration<?> converterConfiguration = mInputPortTypeMap.get(PORT_TYPE_PICTURE);

        if (null == converterConfiguration) {
            CLog.e(CONVERTER_TAG, "processConvert fail - can't find converterConfiguration for %s",
                    PORT_TYPE_PICTURE);
            mNodeCallback.onError();
            return null;
        }
        if (ImageFile.class.equals(converterConfiguration.outputType.getType())) {
            // Requires an ImageFile preset through setOutputObj; a null outputObj fails this check
            // and takes the error branch.
            if (converterConfiguration.outputObj instanceof ImageFile) {
                try {
                    ImageFile imageFile = (ImageFile) converterConfiguration.outputObj;
                    // The same preset ImageFile object is passed to the buffer here and then
                    // forwarded, so it is reused on every call.
                    picture.getAndUpdateImageInfo(imageFile);

                    return set(getOutputPort(converterConfiguration.outputType), imageFile, extraBundle);
                } catch (IllegalArgumentException | InvalidOperationException e) {
                    CLog.e(CONVERTER_TAG, "processConvert fail - " + e);
                    mNodeCallback.onError();
                    return null;
                }
            } else {
                CLog.e(CONVERTER_TAG, "processConvert fail - outputObj(%s) is not compatible with %s",
                        converterConfiguration.outputObj, ImageFile.class);
                mNodeCallback.onError();
                return null;
            }
        } else {
            // For a buffer input, only ImageFile output is handled.
            CLog.e(CONVERTER_TAG, "processConvert fail - converting to %s is not supported yet",
                    converterConfiguration.outputType.getType());
            mNodeCallback.onError();
            return null;
        }
    }
}
