/*
 * Builds and configures the post-capture image pipeline as linked node chains. The constructor
 * registers one factory lambda per chain key. createNodeChain then builds a shared post-processing
 * run, headed by the content-detector chain and ending in an encoder chain, and connects each
 * capture chain in front of that head. Before each capture, configureNodeChain reconfigures the
 * capture chain's main node and switches every optional stage on or off from the capture result
 * and the maker private keys in the ExtraBundle. Bokeh and filter stages carry their own JPEG
 * nodes, so when they are active the shared beauty, encoder or watermark chains are switched off.
 * A separate draft-JPEG chain decodes, filters and re-encodes a picture.
 */
package com.samsung.android.camera.core2.processor.nodeContoller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.util.Pair;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.container.DeviceConfiguration;
import com.samsung.android.camera.core2.container.RelightTransformData;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.ConverterNode;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.SecEffectProcessorNode;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.SecSelfieCorrectionNode;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.UwDistortionCorrectionNode;
import com.samsung.android.camera.core2.node.WaterMarkNode;
import com.samsung.android.camera.core2.node.allInFocus.arcsoft.AllInFocusNodeBase;
import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.node.contentsDetector.ContDetectorNodeBase;
import com.samsung.android.camera.core2.node.dualBokeh.DualBokehNodeBase;
import com.samsung.android.camera.core2.node.hifills.HifiLlsNodeBase;
import com.samsung.android.camera.core2.node.highRes.HighResNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase;
import com.samsung.android.camera.core2.node.singleInFocus.samsung.SingleInFocusNodeBase;
import com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase;
import com.samsung.android.camera.core2.node.sshdr.SsHdrNodeBase;
import com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase;
import com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase;
import com.samsung.android.camera.core2.node.swIsp.SwIspNodeBase;
import com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.FloatingFeatureUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageFile;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Built chains live in mNodeChainMap and factories in mCreateNodeChainMap; this class fills both
 * maps but does not declare them. Factories only build and wire nodes. Stage selection happens
 * later in the configure methods, which call enableNodeChain on the already-linked chains instead
 * of rebuilding them.
 */
public class PppNodeController extends NodeController {
    public static final CLog.Tag TAG = new CLog.Tag(PppNodeController.class.getSimpleName());

    /**
     * Fixes the order of the shared post-processing run. CONT_DETECTOR is in the list but is
     * registered as the head before the loop runs, so the loop skips it. The run becomes
     * CONT_DETECTOR, SINGLE_IN_FOCUS, LOCAL_TM, SR_DEBLUR, BEAUTY, ULTRA_LENS_DISTORTION,
     * SINGLE_BOKEH, DUAL_BOKEH, FILTER_EFFECT_PROCESSOR, CORRECTION_EFFECT_PROCESSOR, WATER_MARK,
     * and createEncodingNodeChain then appends ENCODER.
     */
    private final List<NodeChain.Key<ImageBuffer, ImageBuffer>> mConnectPostNodeChainList = Arrays.asList(NODE_CHAIN_KEY_SINGLE_IN_FOCUS,
            NODE_CHAIN_KEY_CONT_DETECTOR, NODE_CHAIN_KEY_LOCAL_TM, NODE_CHAIN_KEY_SR_DEBLUR, NODE_CHAIN_KEY_BEAUTY,
            NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION, NODE_CHAIN_KEY_SINGLE_BOKEH, NODE_CHAIN_KEY_DUAL_BOKEH,
            NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR, NODE_CHAIN_KEY_CORRECTION_EFFECT_PROCESSOR, NODE_CHAIN_KEY_WATER_MARK);
    /**
     * Head of the shared run, and the marker that it has been built. While it is non-null,
     * createPostProcessingNodeChain returns at once. Every capture chain other than
     * NODE_CHAIN_KEY_SINGLE is connected to it.
     */
    private NodeChain<ImageBuffer, ImageBuffer> mFirstPostProcessingNodeChain;
    /**
     * Tail of the shared run before the encoder is attached. createEncodingNodeChain connects the
     * encoder chain after it, so it must be set before that method runs.
     */
    private NodeChain<ImageBuffer, ImageBuffer> mLastPostProcessingNodeChain;

    /**
     * Only registers factories; no node is created until createNodeChain or
     * createDraftJpegProcessingNodeChain applies them. Each lambda gets one untyped argument and
     * casts it to CamCapability, except the BEAUTY factory, which expects a BeautyInitParam.
     */
    public PppNodeController(Context context) {
        super(context);

        // SuperNight
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SUPER_NIGHT, camCapability -> {
            // Super-night capture chain: the super-night node followed by the software ISP node.
            // An error from the super-night node is raised as an exception, while an error from
            // the ISP node is ignored.
            NodeChain<ImageBuffer, ImageBuffer> nodeChain = new NodeChain<>(NODE_CHAIN_KEY_SUPER_NIGHT);
            // super night node
            SuperNightNodeBase superNightNode = NodeFactory.create(SuperNightNodeBase.class,
                    new SuperNightNodeBase.SuperNightInitParam((CamCapability) camCapability),
                    new SuperNightNodeBase.NodeCallback() {
                        @Override
                        public void onProgress(ExtraBundle data, int flags) {
                            // NOP
                        }

                        @Override
                        public void onError(ExtraBundle data) {
                            // Turns a node error into an unchecked InvalidOperationException,
                            // which leaves whatever code invoked the callback.
                            throw new InvalidOperationException("error occurred in SuperNightNode");
                        }
                    });

            // Added ahead of the SW ISP node below, so configureNodeChain can fetch each node by
            // class from this chain.
            nodeChain.addNode(superNightNode, SuperNightNodeBase.class, Node.PORT_TYPE_PICTURE);

            // sw isp node
            SwIspNodeBase swIspNode = NodeFactory.create(SwIspNodeBase.class,
                    new SwIspNodeBase.SwIspInitParam((CamCapability) camCapability),
                    new SwIspNodeBase.NodeCallback() {
                        @Override
                        public void onError() {
                            // NOP
                        }
                    });
            // The ISP node is always added here, but configureNodeChain initializes and
            // reconfigures it only when NodeFeature.ENABLE_SW_ISP is set.
            nodeChain.addNode(swIspNode, SwIspNodeBase.class, Node.PORT_TYPE_PICTURE);

            return nodeChain;
        });

        // Beauty
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_BEAUTY, beautyInitParam -> {
            // The lambda argument is the BeautyInitParam that createPostProcessingNodeChain builds
            // from the image size, and it goes unchanged into NodeFactory.create. Applying this
            // factory with a bare CamCapability would hand the node the wrong parameter type.
            NodeChain<ImageBuffer, ImageBuffer> beautyNodeChain = new NodeChain<>(NODE_CHAIN_KEY_BEAUTY);

            BeautyNodeBase beautyNode = NodeFactory.create(BeautyNodeBase.class, beautyInitParam, mBeautyNodeCallback);

            beautyNodeChain.addNode(beautyNode, BeautyNodeBase.class, Node.PORT_TYPE_PICTURE);

            return beautyNodeChain;
        });

        // SingleBokeh
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SINGLE_BOKEH, camCapability -> {
            // Single-bokeh chain. A pre JPEG node, the bokeh node and a next JPEG node work on
            // buffers. A converter then writes the buffer to a temp file, the SEF node works on
            // that file, and a second converter reads it back into a buffer. The chain therefore
            // ends on an ImageBuffer like the other chains in the run.
            NodeChain<ImageBuffer, ImageBuffer> singleBokehNodeChain = new NodeChain<>(NODE_CHAIN_KEY_SINGLE_BOKEH);
            // single bokeh node
            SingleBokehNodeBase singleBokehNode = NodeFactory.create(SingleBokehNodeBase.class,
                    new SingleBokehNodeBase.SingleBokehInitParam(new Size(0, 0), null,
                            4, (CamCapability) camCapability), mSingleBokehNodeCallback);

            // single bokeh JpegNode (pre bokeh)
            JpegNodeBase preJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);

            // single bokeh JpegNode (next bokeh)
            JpegNodeBase jpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);

            // single bokeh Buffer to File ConvertNode (before SefNode)
            ImageFile tempFile = ImageFile.wrap(FileUtils.createFile(new File(mContext.getFilesDir(),
                    "single_bokeh_ppp_temp.jpg")), null);
            // Writes the picture buffer into the temp file created above in the app files
            // directory. Each time the factory runs it gets the file through the same fixed name.
            ConverterNode bufferToFileConverterNode = new ConverterNode(mConverterNodeCallback);
            bufferToFileConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);
            // The output port is given the file object up front, so the SEF node after this
            // converter always works on that one file.
            bufferToFileConverterNode.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, tempFile);

            // single bokeh File to Buffer ConvertNode (after SefNode)
            ConverterNode fileToBufferConverterNode = new ConverterNode(mConverterNodeCallback);
            // No output object is set here; this converter only turns the file back into a picture
            // buffer for the next chain in the shared run.
            fileToBufferConverterNode.setPortType(Node.PORT_TYPE_PICTURE_FILE, Node.PORT_TYPE_PICTURE);

            // Sef node
            SefNode sefNode = new SefNode(mSefNodeCallback);

            // The names "preJpegNodeBase" and "nextJpegNodeBase" tell the two JpegNodeBase
            // instances apart. configureSingleBokehNodeChain looks both up by these exact strings,
            // so renaming one here breaks that lookup.
            singleBokehNodeChain.addNode(preJpegNode, JpegNodeBase.class, "preJpegNodeBase", Node.PORT_TYPE_PICTURE);
            singleBokehNodeChain.addNode(singleBokehNode, SingleBokehNodeBase.class, Node.PORT_TYPE_PICTURE);
            singleBokehNodeChain.addNode(jpegNode, JpegNodeBase.class, "nextJpegNodeBase", Node.PORT_TYPE_PICTURE);
            // Registered under the name "bufferToFileConverterNode", which
            // configureSingleBokehNodeChain uses to initialize this converter on its own.
            singleBokehNodeChain.addNode(bufferToFileConverterNode, ConverterNode.class,
                    "bufferToFileConverterNode", Node.PORT_TYPE_PICTURE);
            // Attached on the file port because it sits between the two converters and receives
            // the temp file, not a buffer.
            singleBokehNodeChain.addNode(sefNode, SefNode.class, Node.PORT_TYPE_PICTURE_FILE);
            singleBokehNodeChain.addNode(fileToBufferConverterNode, ConverterNode.class,
                    "fileToBufferConverterNode", Node.PORT_TYPE_PICTURE_FILE);

            return singleBokehNodeChain;
        });

        // DualBokeh
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_DUAL_BOKEH, camCapability -> {
            // Dual-bokeh chain: the bokeh node, JPEG encoding, SEF handling, then a buffer-to-file
            // and a file-to-buffer converter around the same temp-file pattern as the single-bokeh
            // chain.
            NodeChain<ImageBuffer, ImageBuffer> dualBokehNodeChain = new NodeChain<>(NODE_CHAIN_KEY_DUAL_BOKEH);

            // Class token passed to NodeFactory.create just below.
            Class<DualBokehNodeBase> cls = DualBokehNodeBase.class;

            // dual bokeh Sef node
            SefNode sefNode = new SefNode(mSefNodeCallback);
            // dual bokeh node
            DualBokehNodeBase dualBokehNode = NodeFactory.create(cls, new DualBokehNodeBase.DualBokehInitParam(
                    5, (CamCapability) camCapability),
                    new DualBokehNodeBase.NodeCallback() {
                        @Override
                        public void onProgress(ExtraBundle data, int flags) {
                            // NOP
                        }

                        @Override
                        public void onError(int errorCode) {
                            // NOP
                        }

                        @Override
                        public void onSefData(Map<Integer, byte[]> data) {
                            // Set the created SEF Data here, it will be added to the final jpeg file.
                            sefNode.setSefProcess(SefNode.createDualBokehSefProcess(
                                    5, data));
                        }
                    });

            // Encodes the bokeh output; configureDualBokehNodeChain later gives it a compress
            // configuration without a thumbnail.
            JpegNodeBase jpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);

            // Uses a file name different from the single-bokeh chain, so the two chains do not
            // share a temp file.
            ImageFile tempFile = ImageFile.wrap(FileUtils.createFile(new File(mContext.getFilesDir(),
                    "dual_bokeh_ppp_temp.jpg")), null);
            // Converts the encoded buffer into the temp file before the SEF node's file-port
            // entry.
            ConverterNode bufferToFileConverterNode = new ConverterNode(mConverterNodeCallback);
            bufferToFileConverterNode.setPortType(Node.PORT_TYPE_PICTURE, Node.PORT_TYPE_PICTURE_FILE);
            bufferToFileConverterNode.setOutputObj(Node.PORT_TYPE_PICTURE_FILE, tempFile);

            ConverterNode fileToBufferConverterNode = new ConverterNode(mConverterNodeCallback);
            fileToBufferConverterNode.setPortType(Node.PORT_TYPE_PICTURE_FILE, Node.PORT_TYPE_PICTURE);

            // Bokeh node first, so the JPEG node receives its output and the SEF data reported
            // through onSefData is set before the SEF node runs.
            dualBokehNodeChain.addNode(dualBokehNode, DualBokehNodeBase.class, Node.PORT_TYPE_PICTURE);
            dualBokehNodeChain.addNode(jpegNode, JpegNodeBase.class, Node.PORT_TYPE_PICTURE);
            // The SEF node on the picture port, right after JPEG encoding.
            dualBokehNodeChain.addNode(sefNode, SefNode.class, Node.PORT_TYPE_PICTURE);
            dualBokehNodeChain.addNode(bufferToFileConverterNode, ConverterNode.class,
                    "bufferToFileConverterNode", Node.PORT_TYPE_PICTURE);
            // The same SefNode instance is added again on the file port, after the buffer-to-file
            // converter; the process set by onSefData lives on that single instance.
            dualBokehNodeChain.addNode(sefNode, SefNode.class, Node.PORT_TYPE_PICTURE_FILE);
            // Reads the file back so the next chain in the run still receives an ImageBuffer.
            dualBokehNodeChain.addNode(fileToBufferConverterNode, ConverterNode.class,
                    "fileToBufferConverterNode", Node.PORT_TYPE_PICTURE_FILE);

            return dualBokehNodeChain;
        });

        // Effect or Correction
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_CORRECTION_EFFECT_PROCESSOR, camCapability -> {
            // Face-shape correction chain, holding exactly one node whose class depends on a build
            // feature flag.
            NodeChain<ImageBuffer, ImageBuffer> correctionEffectProcessorNodeChain = new NodeChain<>(
                    NODE_CHAIN_KEY_CORRECTION_EFFECT_PROCESSOR);

            // configureSelfieCorrectionNodeChain branches on this same flag to fetch the node by
            // class, so the flag must select the same node type in both places.
            if (NodeFeature.ENABLE_SELFIE_CORRECTION) {
                SecSelfieCorrectionNode selfieCorrectionNode = new SecSelfieCorrectionNode(
                        (CamCapability) camCapability, new SecSelfieCorrectionNode.NodeCallback() {
                    @Override
                    public void onError(int sessionId) {
                        // A correction error becomes an unchecked InvalidOperationException.
                        throw new InvalidOperationException("SecSelfieCorrectionNode.NodeCallback " +
                                "mSelfieCorrectionNodeCallback throws Error");
                    }
                }, mContext);
                correctionEffectProcessorNodeChain.addNode(selfieCorrectionNode, SecSelfieCorrectionNode.class,
                        Node.PORT_TYPE_PICTURE);
            } else {
                // Used instead of the selfie-correction node when the flag is off;
                // configureSelfieCorrectionNodeChain then sets an effect mode on it.
                SecEffectProcessorNode effectProcessorNode = new SecEffectProcessorNode((CamCapability) camCapability,
                        new SecEffectProcessorNode.NodeCallback() {
                            @Override
                            public void onError(int sessionId) {
                                // An effect-processor error becomes an unchecked
                                // InvalidOperationException.
                                throw new InvalidOperationException("SecEffectProcessorNode.NodeCallback " +
                                        "mEffectProcessorNodeCallback throws Error");
                            }
                        }, mContext);
                correctionEffectProcessorNodeChain.addNode(effectProcessorNode, SecEffectProcessorNode.class,
                        Node.PORT_TYPE_PICTURE);
            }

            return correctionEffectProcessorNodeChain;
        });

        // WaterMark
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_WATER_MARK, camCapability -> {
            // Watermark chain with one WaterMarkNode; configureWatermarkNodeChain later supplies
            // the bitmap and padding position.
            NodeChain<ImageBuffer, ImageBuffer> waterMarkNodeChain = new NodeChain<>(NODE_CHAIN_KEY_WATER_MARK);

            WaterMarkNode waterMarkNode = new WaterMarkNode(new WaterMarkNode.WaterMarkInitParam((CamCapability) camCapability),
                    new WaterMarkNode.NodeCallback() {
                        @Override
                        public void onError() {
                            // A watermark error becomes an unchecked InvalidOperationException.
                            throw new InvalidOperationException("WaterMarkNode.NodeCallback mWaterMarkCallback throws Error");
                        }
                    });
            waterMarkNodeChain.addNode(waterMarkNode, WaterMarkNode.class, Node.PORT_TYPE_PICTURE);

            return waterMarkNodeChain;
        });

        // Encoding (Jpeg or Heif)
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_ENCODER, camCapability -> {
            // Encoder chain holding both a JPEG node and a HEIF node. configureEncodingNodeChain
            // deactivates whichever one does not match the requested result format.
            NodeChain<ImageBuffer, ImageBuffer> encoderNodeChain = new NodeChain<>(NODE_CHAIN_KEY_ENCODER);

            JpegNodeBase jpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);

            SecHeifNode heifNode = new SecHeifNode((CamCapability) camCapability, mHeifNodeCallback);

            // Both encoders stay in the chain; per-capture selection is done with setActivate
            // rather than by rebuilding the chain.
            encoderNodeChain.addNode(jpegNode, JpegNodeBase.class, Node.PORT_TYPE_PICTURE);
            encoderNodeChain.addNode(heifNode, SecHeifNode.class, Node.PORT_TYPE_PICTURE);

            // This factory registers its own result, because createEncodingNodeChain discards the
            // return value and looks the chain up by key afterwards.
            registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ENCODER, encoderNodeChain);
            return encoderNodeChain;
        });

        // Draft Jpeg
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_DRAFT_JPEG, camCapability -> {
            // Draft-JPEG chain: decode, filter effect, re-encode. It is not connected to the
            // shared run.
            NodeChain<ImageBuffer, ImageBuffer> draftJpegProcessingNodeChain = new NodeChain<>(NODE_CHAIN_KEY_DRAFT_JPEG);

            JpegNodeBase decodeJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);

            // Built with its own error callback; any filter error raises
            // InvalidOperationException.
            SecEffectProcessorNode filterEffectProcessorNode =
                    new SecEffectProcessorNode((CamCapability) camCapability, new SecEffectProcessorNode.NodeCallback() {
                        @Override
                        public void onError(int sessionId) {
                            throw new InvalidOperationException("SecEffectProcessorNode.NodeCallback " +
                                    "mEffectProcessorNodeCallback throws Error");
                        }
                    }, mContext);

            JpegNodeBase encodeJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);

            // The names "decodeJpegNodeBase" and "encodeJpegNodeBase" tell the two JPEG nodes
            // apart for configureDraftJpegProcessingNodeChain, which gives them different compress
            // types.
            draftJpegProcessingNodeChain.addNode(decodeJpegNode, JpegNodeBase.class, "decodeJpegNodeBase",
                    Node.PORT_TYPE_PICTURE);
            draftJpegProcessingNodeChain.addNode(filterEffectProcessorNode, SecEffectProcessorNode.class,
                    Node.PORT_TYPE_PICTURE);
            draftJpegProcessingNodeChain.addNode(encodeJpegNode, JpegNodeBase.class, "encodeJpegNodeBase",
                    Node.PORT_TYPE_PICTURE);

            // Self-registration is required because createDraftJpegProcessingNodeChain discards
            // the return value and later lookups go by key.
            registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_DRAFT_JPEG, draftJpegProcessingNodeChain);
            return draftJpegProcessingNodeChain;
        });
    }

    /**
     * Builds the shared post-processing run once. It creates and registers the content-detector
     * chain as the head, then creates each listed chain that is not yet registered, registers it
     * and connects it after the previous one. The BEAUTY chain gets a BeautyInitParam carrying the
     * image size; every other factory gets camCapability.
     */
    private void createPostProcessingNodeChain(ImageInfo imageInfo, CamCapability camCapability) {
        PLog.i(TAG, "createPostProcessingNodeChain E");
        // Once the head exists, nothing is rebuilt until release() clears it, even if a different
        // imageInfo or camCapability is passed.
        if (mFirstPostProcessingNodeChain != null) {
            PLog.i(TAG, "already created - createPostProcessingNodeChain X");
            return;
        }

        // Cont Detector
        NodeChain<ImageBuffer, ImageBuffer> contDetectorNodeChain = Objects.requireNonNull(
                mCreateNodeChainMap.get(NODE_CHAIN_KEY_CONT_DETECTOR)).apply(camCapability);
        // Registered before the loop, so the loop sees CONT_DETECTOR as already created and skips
        // it.
        registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_CONT_DETECTOR, contDetectorNodeChain);
        mFirstPostProcessingNodeChain = contDetectorNodeChain;

        NodeChain<ImageBuffer, ImageBuffer> preNodeChain = mFirstPostProcessingNodeChain;
        for (NodeChain.Key<ImageBuffer, ImageBuffer> key : mConnectPostNodeChainList) {
            // A key that is already registered is neither recreated nor connected, and
            // preNodeChain stays where it was, so the next new chain links to the last new one.
            if (containNodeChain(mNodeChainMap, key)) {
                // already created
                continue;
            }

            NodeChain<ImageBuffer, ImageBuffer> nodeChain;
            // Only the beauty factory takes a size-aware init parameter; its node is later
            // reconfigured with the same kind of parameter in configureBeautyNodeChain.
            if (Objects.equals(key, NODE_CHAIN_KEY_BEAUTY)) {
                nodeChain = Objects.requireNonNull(
                        mCreateNodeChainMap.get(key)).apply(new BeautyNodeBase.BeautyInitParam(imageInfo.getSize(),
                        camCapability));
            } else {
                nodeChain = Objects.requireNonNull(
                        mCreateNodeChainMap.get(key)).apply(camCapability);
            }

            // Registered under its own key, so the configure methods can find it with
            // getNodeChain.
            registerNodeChain(mNodeChainMap, key, nodeChain);

            // Appends the new chain after the previous one and moves the cursor, giving the linear
            // order set by mConnectPostNodeChainList.
            preNodeChain.connectNodeChain(nodeChain);
            preNodeChain = nodeChain;
        }
        // The last chain connected by the loop, or the content-detector head if every listed key
        // was already registered.
        mLastPostProcessingNodeChain = preNodeChain;
        PLog.i(TAG, "createPostProcessingNodeChain X");
    }

    /**
     * Builds the chain for one capture mode plus the shared run and encoder it feeds. A key that
     * is already registered returns at once, so repeated calls are cheap. resultFormat is not used
     * while building.
     */
    @Override
    public void createNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, int resultFormat,
                                ImageInfo imageInfo, CamCapability camCapability) {
        PLog.i(TAG, "createNodeChain E");
        if (getNodeChain(mNodeChainMap, nodeChainKey) != null) {
            PLog.i(TAG, "already created - createNodeChain X");
            return;
        }

        // Order matters: createEncodingNodeChain connects the encoder after
        // mLastPostProcessingNodeChain, which only the line above sets.
        createPostProcessingNodeChain(imageInfo, camCapability);
        createEncodingNodeChain(camCapability);

        NodeChain<ImageBuffer, ImageBuffer> nodeChain;
        // Post-processing-only mode: the shared head itself is registered under
        // NODE_CHAIN_KEY_SINGLE, with no capture chain in front of it.
        if (nodeChainKey == NODE_CHAIN_KEY_SINGLE) { // ppp only
            nodeChain = mFirstPostProcessingNodeChain;
        } else {
            // requireNonNull throws NullPointerException for a key that has no registered factory.
            nodeChain = Objects.requireNonNull(mCreateNodeChainMap.get(nodeChainKey))
                    .apply(camCapability);
            // The capture chain's output flows into the content-detector head and from there
            // through the whole shared run to the encoder.
            nodeChain.connectNodeChain(mFirstPostProcessingNodeChain);
        }
        // Registering under the requested key makes the early-return check above succeed on the
        // next call.
        registerNodeChain(mNodeChainMap, nodeChainKey, nodeChain);

        PLog.i(TAG, "createNodeChain X");
    }

    /**
     * Prepares every chain for one capture. First it initializes and reconfigures the capture node
     * that matches nodeChainKey; then it runs each optional stage's configure method, which
     * enables or disables that stage. Later calls can override earlier ones: the bokeh and filter
     * results switch off chains that were already enabled.
     */
    @Override
    public void configureNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey, int resultFormat,
                                   ImageInfo imageInfo, CamCapability camCapability, ExtraBundle data) {
        PLog.i(TAG, "configureNodeChain E");

        // Each branch fetches the main node of the chain built for this key, initializes it and
        // reconfigures it with the current capability. A key that has no registered chain makes
        // getNodeChain return nothing to call on.
        if (nodeChainKey == NODE_CHAIN_KEY_MF_HDR) {
            MfHdrNodeBase mfHdrNode = getNodeChain(mNodeChainMap, nodeChainKey)
                    .getNode(MfHdrNodeBase.class);
            mfHdrNode.initialize(true);
            mfHdrNode.reconfigure(new MfHdrNodeBase.MfHdrInitParam(camCapability));
        } else if (nodeChainKey == NODE_CHAIN_KEY_LL_HDR) {
            LlHdrNodeBase llHdrNode = getNodeChain(mNodeChainMap, nodeChainKey)
                    .getNode(LlHdrNodeBase.class);
            llHdrNode.initialize(true);
            llHdrNode.reconfigure(new LlHdrNodeBase.LlHdrInitParam(camCapability));
        } else if (nodeChainKey == NODE_CHAIN_KEY_HIFI_LLS) {
            HifiLlsNodeBase hifiLlsNode = getNodeChain(mNodeChainMap, nodeChainKey).getNode(HifiLlsNodeBase.class);
            hifiLlsNode.initialize(true);
            hifiLlsNode.reconfigure(new HifiLlsNodeBase.HifiLlsInitParam(camCapability));
        } else if (nodeChainKey == NODE_CHAIN_KEY_SUPER_NIGHT) {
            SuperNightNodeBase superNightNode = getNodeChain(mNodeChainMap, nodeChainKey)
                    .getNode(SuperNightNodeBase.class);
            superNightNode.initialize(true);
            superNightNode.reconfigure(new SuperNightNodeBase.SuperNightInitParam(camCapability));
            // Front-camera super-night captures also get a default beauty smoothness level.
            if (Objects.equals(camCapability.getLensFacing(), CameraMetadata.LENS_FACING_FRONT)) {
                ConcurrentHashMap<MakerPrivateKey<?>, Object> makerKeys = data.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
                if (makerKeys != null) {
                    int beautyLevel = FloatingFeatureUtils.getFeatureInt("SEC_FLOATING_FEATURE_CAMERA_CONFIG_NIGHT_FRONT_BEAUTY_LEVEL");
                    // A configured level above zero is used as is; zero or a negative value falls
                    // back to 4. For example, a feature value of 0 gives 4 and a value of 6 gives
                    // 6.
                    int superNightBeautyLevel = (beautyLevel > 0) ? beautyLevel : 4;
                    CLog.i(TAG, "SUPER_NIGHT_BEAUTY_LEVEL " + superNightBeautyLevel);
                    // Writes into the bundle's maker-key map, so configureBeautyNodeChain, which
                    // runs later in this method, reads it as BEAUTY_SMOOTHNESS_LEVEL and treats
                    // beauty as requested.
                    makerKeys.put(MakerPrivateKey.BEAUTY_SMOOTHNESS_LEVEL, superNightBeautyLevel);
                }
            }

            // The SW ISP node is always in the super-night chain, but it is prepared here only
            // when the feature flag is set.
            if (NodeFeature.ENABLE_SW_ISP) {
                SwIspNodeBase swIspNodeBase = getNodeChain(mNodeChainMap, nodeChainKey)
                        .getNode(SwIspNodeBase.class);
                swIspNodeBase.initialize(true);
                swIspNodeBase.reconfigure(new SwIspNodeBase.SwIspInitParam(camCapability));
            }
        } else if (nodeChainKey == NODE_CHAIN_KEY_SR) {
            SuperResolutionNodeBase superResolutionNode = getNodeChain(mNodeChainMap, nodeChainKey)
                    .getNode(SuperResolutionNodeBase.class);
            superResolutionNode.initialize(true);
            superResolutionNode.reconfigure(new SuperResolutionNodeBase.SuperResolutionInitParam(camCapability));
        } else if (nodeChainKey == NODE_CHAIN_KEY_HIGH_RES) {
            HighResNodeBase highResNode = getNodeChain(mNodeChainMap, nodeChainKey).getNode(HighResNodeBase.class);
            highResNode.initialize(true);
            highResNode.reconfigure(new HighResNodeBase.HighResInitParam(camCapability));
        } else if (nodeChainKey == NODE_CHAIN_KEY_ALL_IN_FOCUS) {
            AllInFocusNodeBase allInFocusNode = getNodeChain(mNodeChainMap, nodeChainKey)
                    .getNode(AllInFocusNodeBase.class);
            // An IllegalStateException during initialize or reconfigure is swallowed, and
            // configuration of the remaining chains continues.
            try {
                allInFocusNode.initialize(true);
                allInFocusNode.reconfigure(new AllInFocusNodeBase.AllInFocusInitParam(camCapability));
            } catch (IllegalStateException e) {
                // NOP
            }
        } else if (nodeChainKey == NODE_CHAIN_KEY_SS_HDR) {
            SsHdrNodeBase ssHdrNode = getNodeChain(mNodeChainMap, nodeChainKey).getNode(SsHdrNodeBase.class);
            ssHdrNode.initialize(true);
            ssHdrNode.reconfigure(new SsHdrNodeBase.SsHdrInitParam(camCapability));
        }

        // The encoder is enabled here. The bokeh and filter branches below may disable it again,
        // so the order of these calls decides the final state.
        configureWatermarkNodeChain(camCapability, data);
        configureEncodingNodeChain(resultFormat, imageInfo, camCapability);

        configureSelfieCorrectionNodeChain(camCapability, data);
        configureContDetectorNodeChain(imageInfo, camCapability);
        configureLocalTmNodeChain(imageInfo, camCapability);
        configureSingleInFocusNodeChain(imageInfo, camCapability, nodeChainKey);
        configureSrDeblurNodeChain(imageInfo, camCapability);
        configureUltraLensDistortionNodeChain(imageInfo, camCapability);
        // Only the filter, single-bokeh and dual-bokeh results are used; the other configure
        // methods' results are discarded.
        boolean isFilterActive = configureFilterEffectNodeChain(resultFormat, imageInfo, camCapability, data);
        boolean isSingleBokehActive = configureSingleBokehNodeChain(imageInfo, camCapability, data);
        boolean isDualBokehActive = configureDualBokehNodeChain(imageInfo, camCapability, data);
        // Single bokeh wins when both bokeh chains report active. Both chains still stay enabled,
        // but only this branch's chain switches run.
        if (isSingleBokehActive) {
            PLog.i(TAG, "configureNodeChain - SingleBokehNode activate true");
            // The bokeh chain has its own JPEG nodes, so the shared beauty and encoder stages are
            // switched off for this capture.
            getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_BEAUTY).enableNodeChain(false);
            getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ENCODER).enableNodeChain(false);
        } else if (isDualBokehActive) {
            PLog.i(TAG, "configureNodeChain - DualBokehNode activate true");
            getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_BEAUTY).enableNodeChain(false);
            getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ENCODER).enableNodeChain(false);
            // Dual bokeh also switches off local tone mapping, overriding what
            // configureLocalTmNodeChain set a few lines above.
            getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_LOCAL_TM).enableNodeChain(false);
        } else {
            // Beauty is configured only when neither bokeh chain is active; otherwise it stays
            // disabled by the lines above.
            configureBeautyNodeChain(imageInfo, camCapability, data);
        }

        if (isFilterActive) {
            // An active filter chain has its own processed JPEG or HEIF node, so the watermark and
            // shared encoder are switched off.
            getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_WATER_MARK).enableNodeChain(false);
            getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ENCODER).enableNodeChain(false);
        }
        PLog.i(TAG, "configureNodeChain X");
    }

    /**
     * Enables the single-in-focus chain only for NODE_CHAIN_KEY_ALL_IN_FOCUS captures that have a
     * capture result. An IllegalStateException during setup disables it.
     */
    private boolean configureSingleInFocusNodeChain(ImageInfo imageInfo, CamCapability camCapability,
                                                    NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey) {
        NodeChain<ImageBuffer, ImageBuffer> singleInFocusNodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SINGLE_IN_FOCUS);

        if (imageInfo.getCaptureResult() == null || nodeChainKey != NODE_CHAIN_KEY_ALL_IN_FOCUS) {
            singleInFocusNodeChain.enableNodeChain(false);
        } else {
            try {
                PLog.i(TAG, "configureNodeChain - SingleInFocusNode activate true");
                // The whole chain is initialized before the node is reconfigured.
                singleInFocusNodeChain.initialize(true);

                SingleInFocusNodeBase singleInFocusNode = singleInFocusNodeChain.getNode(SingleInFocusNodeBase.class);
                singleInFocusNode.reconfigure(new SingleInFocusNodeBase.SingleInFocusInitParam(camCapability));

                singleInFocusNodeChain.enableNodeChain(true);
            } catch (IllegalStateException e) {
                // An IllegalStateException here leaves the stage disabled without interrupting
                // configureNodeChain.
                singleInFocusNodeChain.enableNodeChain(false); // SingleInFocusNode not support
            }
        }

        // configureNodeChain does not read this result.
        return false;
    }

    /**
     * Selects the encoder for resultFormat. HEIF initializes and reconfigures the HEIF node and
     * deactivates the JPEG node. JPEG deactivates HEIF, initializes the JPEG node and gives it a
     * thumbnail-producing compress configuration taken from the image's stride info. Any other
     * format throws InvalidOperationException.
     */
    private boolean configureEncodingNodeChain(int resultFormat, ImageInfo imageInfo, CamCapability camCapability) {
        NodeChain<ImageBuffer, ImageBuffer> encoderNodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ENCODER);
        // The chain is enabled unconditionally here; configureNodeChain may disable it again
        // afterwards for bokeh or filter captures.
        encoderNodeChain.enableNodeChain(true);

        JpegNodeBase jpegNode = encoderNodeChain.getNode(JpegNodeBase.class);
        SecHeifNode heifNode = encoderNodeChain.getNode(SecHeifNode.class);

        if (resultFormat == DeviceConfiguration.PICTURE_ENCODE_FORMAT_HEIF) {
            PLog.i(TAG, "configureEncodingNodeChain - JpegNode activate false, HeifNode activate true");
            heifNode.initialize(true);
            heifNode.reconfigure(camCapability);
            jpegNode.setActivate(false);
        } else if (resultFormat == DeviceConfiguration.PICTURE_ENCODE_FORMAT_JPEG) {
            PLog.i(TAG, "configureEncodingNodeChain - JpegNode activate true, HeifNode activate false");
            heifNode.setActivate(false);
            jpegNode.initialize(true);
            // Row stride and height slice come from imageInfo, so the JPEG node reads the buffer
            // with the same layout the capture produced.
            JpegNodeBase.CompressConfiguration configuration = new JpegNodeBase.CompressConfiguration();
            configuration.camCapability = camCapability;
            configuration.addThumbnail = true;
            configuration.rowStride = imageInfo.getStrideInfo().getRowStride();
            configuration.heightSlice = imageInfo.getStrideInfo().getHeightSlice();
            jpegNode.setCompressConfiguration(configuration);
        } else {
            // Locale.UK keeps the number formatting in the message fixed regardless of the device
            // locale.
            throw new InvalidOperationException(String.format(Locale.UK,
                    "configureNodeChain fail - unknown resultFormat(%d)", resultFormat));
        }
        return true;
    }

    /**
     * Enables face-shape correction only when ENABLE_FACE_SHAPE_CORRECTION is true in the maker
     * keys. It fetches the node by the class that the factory chose from
     * NodeFeature.ENABLE_SELFIE_CORRECTION. Returns true only when the chain ends up enabled.
     */
    private boolean configureSelfieCorrectionNodeChain(CamCapability camCapability, ExtraBundle data) {
        NodeChain correctionEffectProcessorNodeChain = getNodeChain(mNodeChainMap,
                NODE_CHAIN_KEY_CORRECTION_EFFECT_PROCESSOR);

        ConcurrentHashMap<MakerPrivateKey<?>, Object> makerKeys = data.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
        // A missing maker-key map or a missing flag counts as false, so the chain is disabled.
        if (makerKeys == null ||
                !Optional.ofNullable((Boolean) makerKeys.get(MakerPrivateKey.ENABLE_FACE_SHAPE_CORRECTION))
                        .orElse(false)) {
            correctionEffectProcessorNodeChain.enableNodeChain(false);
            return false;
        }

        try {
            // Initialization comes before the node lookup and reconfigure; an
            // IllegalStateException from any of these disables the chain.
            correctionEffectProcessorNodeChain.initialize(true);

            if (NodeFeature.ENABLE_SELFIE_CORRECTION) {
                PLog.i(TAG, "configureSelfieCorrectionNodeChain - SecSelfieCorrectionNode activate true");
                SecSelfieCorrectionNode secSelfieCorrectionNode =
                        (SecSelfieCorrectionNode) correctionEffectProcessorNodeChain.getNode(SecSelfieCorrectionNode.class);
                secSelfieCorrectionNode.reconfigure(camCapability);
            } else {
                PLog.i(TAG, "configureSelfieCorrectionNodeChain - SecEffectProcessorNode(EFFECT_MODE_FACE_SHAPE_CORRECTION) activate true");
                SecEffectProcessorNode secEffectProcessorNode =
                        (SecEffectProcessorNode) correctionEffectProcessorNodeChain.getNode(SecEffectProcessorNode.class);
                // On this path the effect processor is reconfigured and then given a fixed effect
                // mode.
                secEffectProcessorNode.reconfigure(camCapability);
                secEffectProcessorNode.setEffectMode(447);
            }

            correctionEffectProcessorNodeChain.enableNodeChain(true);
        } catch (IllegalStateException e) {
            correctionEffectProcessorNodeChain.enableNodeChain(false);
            return false;
        }

        return true;
    }

    /**
     * Enables content detection only when the capture result's dynamic-shot extra info says it is
     * needed. A missing extra-info value is read as 0.
     */
    private boolean configureContDetectorNodeChain(ImageInfo imageInfo, CamCapability camCapability) {
        NodeChain contDetectorChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_CONT_DETECTOR);
        // With no capture result the stage is off; with a result but no extra-info key, the value
        // 0 is passed to the PublicMetadata check.
        if (imageInfo.getCaptureResult() == null ||
                !PublicMetadata.getDsExtraInfoNeedContDet(Optional.ofNullable(SemCaptureResult.get(imageInfo.getCaptureResult(),
                        SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0))) {
            contDetectorChain.enableNodeChain(false);
            return false;
        }

        try {
            PLog.i(TAG, "configureContDetectorNodeChain - ContDetectorNode activate true");
            // Initializes the chain before fetching and reconfiguring its node; an
            // IllegalStateException here disables the stage.
            contDetectorChain.initialize(true);

            ContDetectorNodeBase contDetectorNode = (ContDetectorNodeBase) contDetectorChain.getNode(ContDetectorNodeBase.class);
            contDetectorNode.reconfigure(camCapability);

            contDetectorChain.enableNodeChain(true);
        } catch (IllegalStateException e) {
            contDetectorChain.enableNodeChain(false);
            return false;
        }

        return true;
    }

    /**
     * Same gating as content detection, but the dynamic-shot extra info is tested with the
     * SR-deblur check.
     */
    private boolean configureSrDeblurNodeChain(ImageInfo imageInfo, CamCapability camCapability) {
        NodeChain deblurChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SR_DEBLUR);

        if (imageInfo.getCaptureResult() == null ||
                !PublicMetadata.getDsExtraInfoNeedSrDeblur(Optional.ofNullable(SemCaptureResult.get(imageInfo.getCaptureResult(),
                        SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0))) {
            deblurChain.enableNodeChain(false);
            return false;
        }

        try {
            PLog.i(TAG, "configureSrDeblurNodeChain - DeblurNode activate true");
            // An IllegalStateException from initialize or reconfigure disables the deblur stage,
            // and false is returned.
            deblurChain.initialize(true);

            SrDeblurNodeBase deblurNode = (SrDeblurNodeBase) deblurChain.getNode(SrDeblurNodeBase.class);
            deblurNode.reconfigure(camCapability);

            deblurChain.enableNodeChain(true);
        } catch (IllegalStateException e) {
            deblurChain.enableNodeChain(false);
            return false;
        }

        return true;
    }

    /**
     * Same gating pattern, tested with the local-tone-mapping check. For dual-bokeh captures
     * configureNodeChain later disables this chain regardless of the result here.
     */
    private boolean configureLocalTmNodeChain(ImageInfo imageInfo, CamCapability camCapability) {
        NodeChain loacltmChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_LOCAL_TM);
        if (imageInfo.getCaptureResult() == null ||
                !PublicMetadata.getDsExtraInfoNeedLTM(Optional.ofNullable(SemCaptureResult.get(imageInfo.getCaptureResult(),
                        SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0))) {
            loacltmChain.enableNodeChain(false);
            return false;
        }

        try {
            PLog.i(TAG, "configureLocalTmNodeChain - LocaltmNode activate true");
            // An IllegalStateException from initialize or reconfigure disables the local tone
            // mapping stage.
            loacltmChain.initialize(true);

            LocaltmNodeBase localtmNode = (LocaltmNodeBase) loacltmChain.getNode(LocaltmNodeBase.class);
            localtmNode.reconfigure(camCapability);

            loacltmChain.enableNodeChain(true);
        } catch (IllegalStateException e) {
            loacltmChain.enableNodeChain(false);
            return false;
        }

        return true;
    }

    /**
     * Enables lens-distortion correction only when the capture result reports
     * DISTORTION_CORRECTION_MODE_FAST through the vendor key. Unlike the other stages, it toggles
     * both setActivate and enableNodeChain.
     */
    private boolean configureUltraLensDistortionNodeChain(ImageInfo imageInfo, CamCapability camCapability) {
        NodeChain ultraLensDistortionNodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION);
        // Objects.equals with the constant first handles a missing key: a null mode is not equal
        // to FAST, so the stage is turned off.
        if (imageInfo.getCaptureResult() == null ||
                !Objects.equals(CaptureResult.DISTORTION_CORRECTION_MODE_FAST,
                        SemCaptureResult.get(imageInfo.getCaptureResult(),
                                SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE))) {
            // Activation and enablement are cleared together on the off path.
            ultraLensDistortionNodeChain.setActivate(false);
            ultraLensDistortionNodeChain.enableNodeChain(false);
            return false;
        }

        try {
            // Passes false to initialize where most other stages pass true.
            ultraLensDistortionNodeChain.initialize(false);

            // Fetches whichever correction node matches NodeFeature.ENABLE_UWDC_ARC; the class
            // must match the node this chain was built with.
            if (NodeFeature.ENABLE_UWDC_ARC) {
                PLog.i(TAG, "configureUltraLensDistortionNodeChain - UwDistortionCorrectionNode activate true");
                UwDistortionCorrectionNode uwDistortionCorrectionNode =
                        (UwDistortionCorrectionNode) ultraLensDistortionNodeChain.getNode(UwDistortionCorrectionNode.class);
                uwDistortionCorrectionNode.reconfigure(camCapability);
            } else {
                PLog.i(TAG, "configureUltraLensDistortionNodeChain - UltraLensDistortionNode activate true");
                UltraLensDistortionNodeBase ultraLensDistortionNode =
                        (UltraLensDistortionNodeBase) ultraLensDistortionNodeChain.getNode(UltraLensDistortionNodeBase.class);
                ultraLensDistortionNode.reconfigure(camCapability);
            }

            // Activation and enablement are set only after the node reconfigured without an
            // IllegalStateException.
            ultraLensDistortionNodeChain.setActivate(true);
            ultraLensDistortionNodeChain.enableNodeChain(true);
        } catch (IllegalStateException e) {
            ultraLensDistortionNodeChain.enableNodeChain(false);
            return false;
        }

        return true;
    }

    /**
     * Enables the filter chain when the maker keys carry a filter ID with a non-null first part
     * and a non-zero filter mode. It sets up the effect node, two JPEG nodes named "origin" and
     * "processed", and a HEIF node, picking the processed encoder from resultFormat. Returns true
     * when the filter is active.
     */
    private boolean configureFilterEffectNodeChain(int resultFormat, ImageInfo imageInfo, CamCapability camCapability, ExtraBundle data) {
        NodeChain filterEffectProcessorNodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR);
        // Every argument and the maker-key map must be present; otherwise the chain, if it exists,
        // is disabled.
        if (imageInfo == null || camCapability == null || data == null || data.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS) == null) {
            PLog.e(TAG, "setFilterEffectNodeChainSetting: parameter is null, so return.");
            if (filterEffectProcessorNodeChain != null) {
                filterEffectProcessorNodeChain.enableNodeChain(false);
            }
            return false;
        }

        if (filterEffectProcessorNodeChain == null) {
            PLog.e(TAG, "setFilterEffectNodeChainSetting: singleBokehNodeChain is null, so return.");
            return false;
        }

        ConcurrentHashMap<MakerPrivateKey<?>, Object> makerKeys = data.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
        Pair<String, String> filterID = (Pair<String, String>) makerKeys.get(MakerPrivateKey.FILTER_ID);
        // Intensity defaults to 10 and mode to 0 when the keys are absent; a missing mode
        // therefore disables the filter at the check below.
        int filterIntensity = Optional.ofNullable((Integer) makerKeys.get(MakerPrivateKey.FILTER_INTENSITY)).orElse(10);
        int filterMode = Optional.ofNullable((Integer) makerKeys.get(MakerPrivateKey.FILTER_MODE))
                .orElse(0);

        // For example, a filter ID whose first part is set and mode 1 passes on to setup, while
        // mode 0 or a null first part disables the chain and returns false.
        if (filterID == null || filterID.first == null || filterMode == 0) {
            filterEffectProcessorNodeChain.enableNodeChain(false);
            return false;
        }

        PLog.d(TAG, "configureFilterEffectNodeChain - EffectProcessorNode FilterID : " + filterID + ", Intensity : " + filterIntensity + ", Mode " + filterMode);

        try {
            PLog.i(TAG, "configureFilterEffectNodeChain - EffectProcessorNode activate true");
            filterEffectProcessorNodeChain.initialize(true);

            SecEffectProcessorNode filterEffectProcessorNode =
                    (SecEffectProcessorNode) filterEffectProcessorNodeChain.getNode(SecEffectProcessorNode.class);
            filterEffectProcessorNode.reconfigure(camCapability);
            filterEffectProcessorNode.setEffectMode(filterMode);
            filterEffectProcessorNode.setEffect(filterID.first, filterID.second, filterIntensity);

            // Looks up the two JPEG nodes by the names "origin" and "processed"; these names must
            // match those used when the filter chain was built.
            JpegNodeBase originJpegNode = (JpegNodeBase) filterEffectProcessorNodeChain.getNode(JpegNodeBase.class,
                    "origin");
            JpegNodeBase processedJpegNode = (JpegNodeBase) filterEffectProcessorNodeChain.getNode(JpegNodeBase.class,
                    "processed");
            SecHeifNode processedHeifNode = (SecHeifNode) filterEffectProcessorNodeChain.getNode(SecHeifNode.class);

            // A single configuration object, with thumbnail and the image's strides, is handed to
            // both JPEG nodes.
            JpegNodeBase.CompressConfiguration configuration = new JpegNodeBase.CompressConfiguration();
            configuration.camCapability = camCapability;
            configuration.addThumbnail = true;
            configuration.rowStride = imageInfo.getStrideInfo().getRowStride();
            configuration.heightSlice = imageInfo.getStrideInfo().getHeightSlice();

            originJpegNode.setCompressConfiguration(configuration);
            processedJpegNode.setCompressConfiguration(configuration);

            // The chain is enabled before the encoder choice. An unknown resultFormat throws
            // InvalidOperationException, which the IllegalStateException handler below does not
            // catch.
            filterEffectProcessorNodeChain.enableNodeChain(true);

            if (resultFormat == DeviceConfiguration.PICTURE_ENCODE_FORMAT_HEIF) {
                PLog.i(TAG, "configureFilterEffectNodeChain - JpegNode activate false, HeifNode activate true");
                // For HEIF output, the HEIF node is initialized and reconfigured and the processed
                // JPEG node is deactivated; the origin JPEG node keeps its configuration.
                processedHeifNode.initialize(true);
                processedHeifNode.reconfigure(camCapability);
                processedJpegNode.setActivate(false);
            } else if (resultFormat == DeviceConfiguration.PICTURE_ENCODE_FORMAT_JPEG) {
                PLog.i(TAG, "configureFilterEffectNodeChain - JpegNode activate true, HeifNode activate false");
                processedHeifNode.setActivate(false);
                processedJpegNode.initialize(true);
            } else {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "configureFilterEffectNodeChain fail - unknown resultFormat(%d)", resultFormat));
            }
        } catch (IllegalStateException e) {
            filterEffectProcessorNodeChain.enableNodeChain(false);
            return false;
        }

        return true;
    }

    /**
     * Enables dual bokeh when the capture result's dynamic-shot extra info requests it. It
     * initializes the chain, reconfigures the bokeh node, passes on the device orientation when
     * present, and sets the JPEG node to encode without a thumbnail.
     */
    private boolean configureDualBokehNodeChain(ImageInfo imageInfo, CamCapability camCapability, ExtraBundle data) {
        NodeChain<ImageBuffer, ImageBuffer> dualBokehNodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_DUAL_BOKEH);

        if (imageInfo == null || camCapability == null || data == null) {
            PLog.e(TAG, "configureDualBokehNodeChain: parameter is null, so return.");
            if (dualBokehNodeChain != null) {
                dualBokehNodeChain.enableNodeChain(false);
            }
            return false;
        }

        if (dualBokehNodeChain == null) {
            PLog.e(TAG, "configureDualBokehNodeChain: dualBokehNodeChain is null, so return.");
            return false;
        }

        CaptureResult captureResult = imageInfo.getCaptureResult();
        if (captureResult == null) {
            dualBokehNodeChain.enableNodeChain(false);
            return false;
        }

        // Unlike the content-detector check, a missing extra-info value disables the stage instead
        // of being read as 0.
        Integer dsExtraInfo = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO);
        if (dsExtraInfo == null || !PublicMetadata.getDsExtraInfoNeedDualBokeh(dsExtraInfo)) {
            dualBokehNodeChain.enableNodeChain(false);
            return false;
        }

        // Both IllegalStateException and InvalidOperationException from initialization disable the
        // chain here.
        try {
            dualBokehNodeChain.initialize(true);
        } catch (IllegalStateException | InvalidOperationException e) {
            dualBokehNodeChain.enableNodeChain(false);
            return false;
        }

        DualBokehNodeBase dualBokehNode = dualBokehNodeChain.getNode(DualBokehNodeBase.class);
        if (dualBokehNode == null) {
            PLog.e(TAG, "configureDualBokehNodeChain: dualBokehNode is null, so return.");
            dualBokehNodeChain.enableNodeChain(false);
            return false;
        }
        // Reconfigured with the same arguments the factory used when it created the node.
        dualBokehNode.reconfigure(new DualBokehNodeBase.DualBokehInitParam(5, camCapability));

        ConcurrentHashMap<MakerPrivateKey<?>, Object> makerKeys = data.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
        // Orientation is optional; without it the node keeps whatever orientation it already had.
        if (makerKeys != null) {
            Integer deviceOrientation = (Integer) makerKeys.get(MakerPrivateKey.DEVICE_ORIENTATION);
            if (deviceOrientation != null) {
                dualBokehNode.setDeviceOrientation(deviceOrientation);
            }
        }

        // The class lookup finds the chain's single JpegNodeBase; no name is needed here because
        // this chain holds only one.
        JpegNodeBase jpegNode = dualBokehNodeChain.getNode(JpegNodeBase.class);
        JpegNodeBase.CompressConfiguration configuration = new JpegNodeBase.CompressConfiguration();
        configuration.compressType = 0;
        configuration.camCapability = camCapability;
        configuration.addThumbnail = false;
        configuration.rowStride = imageInfo.getStrideInfo().getRowStride();
        configuration.heightSlice = imageInfo.getStrideInfo().getHeightSlice();

        jpegNode.setCompressConfiguration(configuration);

        // Enabled only after every step succeeded; each early return above disables it.
        dualBokehNodeChain.enableNodeChain(true);
        return true;
    }

    /**
     * Reads the beauty settings from the maker keys, skips the chain when nothing would change the
     * face, and otherwise initializes the chain, reconfigures the node with the image size and
     * pushes each setting. Called only when neither bokeh chain is active.
     */
    private void configureBeautyNodeChain(ImageInfo imageInfo, CamCapability camCapability, ExtraBundle data) {
        NodeChain<ImageBuffer, ImageBuffer> beautyNodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_BEAUTY);

        if (imageInfo == null || camCapability == null || data == null) {
            PLog.e(TAG, "configureBeautyNodeChain: parameter is null, so return.");
            // When an argument is missing, the chain is disabled only if it exists.
            Optional.ofNullable(beautyNodeChain).ifPresent(chain -> chain.enableNodeChain(false));
            return;
        }

        if (beautyNodeChain == null) {
            PLog.e(TAG, "configureBeautyNodeChain: beautyNodeChain is null, so return.");
            return;
        }

        ConcurrentHashMap<MakerPrivateKey<?>, Object> makerKeys = data.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
        if (makerKeys == null) {
            beautyNodeChain.enableNodeChain(false);
            return;
        }

        // 1. get each of metadata values from makerKeys.
        Integer metaBeautyFaceRetouchLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_FACE_RETOUCH_LEVEL value=" + metaBeautyFaceRetouchLevel);
        // Every absent level defaults to 0 and every absent flag to false, while the raw value is
        // kept so some setters below can run only for keys that were actually sent.
        int beautyFaceRetouchLevel = Optional.ofNullable(metaBeautyFaceRetouchLevel).orElse(0);

        Integer metaBeautySlimFaceLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_SLIM_FACE_LEVEL value=" + metaBeautySlimFaceLevel);
        int beautySlimFaceLevel = Optional.ofNullable(metaBeautySlimFaceLevel).orElse(0);

        Integer metaBeautyEyeEnlargeLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_EYE_ENLARGE_LEVEL value=" + metaBeautyEyeEnlargeLevel);
        int beautyEyeEnlargeLevel = Optional.ofNullable(metaBeautyEyeEnlargeLevel).orElse(0);

        Integer metaBeautyFaceColorLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_FACE_COLOR_LEVEL value=" + metaBeautyFaceColorLevel);
        int beautyFaceColorLevel = Optional.ofNullable(metaBeautyFaceColorLevel).orElse(0);

        Integer metaSmartBeautyLevel = (Integer) makerKeys.get(MakerPrivateKey.SMART_BEAUTY_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: SMART_BEAUTY_LEVEL value=" + metaSmartBeautyLevel);
        int smartBeautyLevel = Optional.ofNullable(metaSmartBeautyLevel).orElse(0);

        Boolean metaSmartBeautyEnable = (Boolean) makerKeys.get(MakerPrivateKey.ENABLE_SMART_BEAUTY);
        PLog.i(TAG, "configureBeautyNodeChain: ENABLE_SMART_BEAUTY value=" + metaSmartBeautyEnable);
        boolean smartBeautyEnable = Optional.ofNullable(metaSmartBeautyEnable).orElse(false);

        Boolean metaBeautyBypass = (Boolean) makerKeys.get(MakerPrivateKey.ENABLE_BEAUTY_BYPASS);
        PLog.i(TAG, "configureBeautyNodeChain: ENABLE_BEAUTY_BYPASS value=" + metaBeautyBypass);
        boolean beautyBypass = Optional.ofNullable(metaBeautyBypass).orElse(false);

        Boolean metaBeautyIgnore = (Boolean) makerKeys.get(MakerPrivateKey.BEAUTY_EFFECT_IGNORE);
        PLog.i(TAG, "configureBeautyNodeChain: ENABLE_BEAUTY_EFFECT OFF value=" + metaBeautyIgnore);
        boolean beautyIgnore = Optional.ofNullable(metaBeautyIgnore).orElse(false);

        Integer metaBeautyReshapeEyeLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_RESHAPE_EYE_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_RESHAPE_EYE_LEVEL value=" + metaBeautyReshapeEyeLevel);
        int beautyReshapeEyeLevel = Optional.ofNullable(metaBeautyReshapeEyeLevel).orElse(0);

        Integer metaBeautyReshapeCheekLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_RESHAPE_CHEEK_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_RESHAPE_CHEEK_LEVEL value=" + metaBeautyReshapeCheekLevel);
        int beautyReshapeCheekLevel = Optional.ofNullable(metaBeautyReshapeCheekLevel).orElse(0);

        Integer metaBeautyReshapeNoseLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_RESHAPE_NOSE_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_RESHAPE_NOSE_LEVEL value=" + metaBeautyReshapeNoseLevel);
        int beautyReshapeNoseLevel = Optional.ofNullable(metaBeautyReshapeNoseLevel).orElse(0);

        Integer metaBeautyReshapeLipLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_RESHAPE_LIP_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_RESHAPE_LIP_LEVEL value=" + metaBeautyReshapeLipLevel);
        int beautyReshapeLipLevel = Optional.ofNullable(metaBeautyReshapeLipLevel).orElse(0);

        Integer metaBeautyReshapeChinLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_RESHAPE_CHIN_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_RESHAPE_CHIN_LEVEL value=" + metaBeautyReshapeChinLevel);
        int beautyReshapeChinLevel = Optional.ofNullable(metaBeautyReshapeChinLevel).orElse(0);

        Boolean metaBeautyStrEnable = (Boolean) makerKeys.get(MakerPrivateKey.ENABLE_BEAUTY_STR);
        PLog.i(TAG, "configureBeautyNodeChain: ENABLE_BEAUTY_STR value=" + metaBeautyStrEnable);
        boolean beautyStrEnable = Optional.ofNullable(metaBeautyStrEnable).orElse(false);

        Integer metaBeautySmoothnessLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_SMOOTHNESS_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_SMOOTHNESS_LEVEL value=" + metaBeautySmoothnessLevel);
        int beautySmoothnessLevel = Optional.ofNullable(metaBeautySmoothnessLevel).orElse(0);

        Integer metaSkinBrightLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_BRIGHTEN_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_BRIGHTEN_LEVEL value=" + metaSkinBrightLevel);
        int skinBrightLevel = Optional.ofNullable(metaSkinBrightLevel).orElse(0);

        Integer metaSelfieToneMode = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_SELFIE_TONE_MODE value=" + metaSelfieToneMode);
        int selfieToneMode = Optional.ofNullable(metaSelfieToneMode).orElse(0);

        // Returns with the chain disabled when no effect is requested. Most levels count as
        // requested only above 0, but the nose, lip, chin and skin-brightness levels count
        // whenever they are non-zero. For example, a nose level of -1 keeps beauty on, whereas a
        // retouch level of -1 alone does not. Bypass, ignore, smart-beauty enable and tone mode do
        // not affect this test.
        if ((beautyFaceRetouchLevel <= 0) && (beautySlimFaceLevel <= 0)
                && (beautyEyeEnlargeLevel <= 0) && (beautyFaceColorLevel <= 0)
                && (smartBeautyLevel <= 0) && (beautyReshapeEyeLevel <= 0)
                && (beautyReshapeCheekLevel <= 0) && (beautyReshapeNoseLevel == 0)
                && (beautyReshapeLipLevel == 0) && (beautyReshapeChinLevel == 0)
                && (beautySmoothnessLevel <= 0) && (skinBrightLevel == 0)
                && !beautyStrEnable) {
            beautyNodeChain.enableNodeChain(false);
            return;
        }

        try {
            PLog.i(TAG, "configureNodeChain - BeautyNode activate true");
            // An IllegalStateException during initialization disables the chain.
            beautyNodeChain.initialize(true);
        } catch (IllegalStateException e) {
            beautyNodeChain.enableNodeChain(false);
            return;
        }

        // 2. get beauty node.
        BeautyNodeBase beautyNode = beautyNodeChain.getNode(BeautyNodeBase.class);
        // A chain without a BeautyNodeBase is disabled instead of letting the setters below run on
        // null.
        if (beautyNode == null) {
            PLog.e(TAG, "configureBeautyNodeChain: beautyNode is null, so return.");
            beautyNodeChain.enableNodeChain(false);
            return;
        }
        // Reconfigured with the current image size, which can differ from the size used when the
        // chain was created.
        beautyNode.reconfigure(new BeautyNodeBase.BeautyInitParam(imageInfo.getSize(), camCapability));

        // 3. set int parameter to beauty Node.
        Optional.ofNullable(metaBeautyFaceRetouchLevel)
                .ifPresent(val -> beautyNode.setBeautyFaceRetouchLevel(beautyFaceRetouchLevel));
        // These levels are pushed on every capture, as 0 when the key was absent, so a value from
        // an earlier capture does not carry over.
        beautyNode.setSlimFaceLevel(beautySlimFaceLevel);
        beautyNode.setEyeEnlargementLevel(beautyEyeEnlargeLevel);
        beautyNode.setFaceColorLevel(beautyFaceColorLevel);
        beautyNode.setSmartBeautyLevel(smartBeautyLevel);
        beautyNode.setReshapeEyeLevel(beautyReshapeEyeLevel);
        beautyNode.setReshapeCheekLevel(beautyReshapeCheekLevel);
        beautyNode.setReshapeNoseLevel(beautyReshapeNoseLevel);
        beautyNode.setReshapeLipLevel(beautyReshapeLipLevel);
        beautyNode.setReshapeChinLevel(beautyReshapeChinLevel);

        // 4. set Boolean parameter to beauty node.
        beautyNode.setBeautyBypass(beautyBypass);
        // The bypass and ignore flags are always pushed, as false when absent.
        beautyNode.setBeautyEffectIgnore(beautyIgnore);
        beautyNode.setSmartBeautyEnable(smartBeautyEnable);
        // STR enable, smoothness and skin brightness are set only when their keys were sent; an
        // absent key leaves the node's previous value in place.
        Optional.ofNullable(metaBeautyStrEnable)
                .ifPresent(val -> beautyNode.setBeautyStrEnable(beautyStrEnable));

        Optional.ofNullable(metaBeautySmoothnessLevel)
                .ifPresent(val -> beautyNode.setBeautySmoothnessLevel(beautySmoothnessLevel));
        Optional.ofNullable(metaSkinBrightLevel)
                .ifPresent(val -> beautyNode.setSkinBrightLevel(skinBrightLevel));
        // Tone mode is pushed on every call, defaulting to 0.
        beautyNode.setSelfieToneMode(selfieToneMode);

        // 5. get orientation and set to beauty node.
        Integer deviceOrientation = (Integer) makerKeys.get(MakerPrivateKey.DEVICE_ORIENTATION);
        PLog.i(TAG, "configureBeautyNodeChain: DEVICE_ORIENTATION value=" + deviceOrientation);
        // Orientation is set only when the key is present.
        Optional.ofNullable(deviceOrientation)
                .ifPresent(val -> beautyNode.setDeviceOrientation(deviceOrientation));

        // 6. get relight value and set to beauty node.
        Boolean relightEnabled = (Boolean) makerKeys.get(MakerPrivateKey.ENABLE_RELIGHT_BEAUTY);
        PLog.i(TAG, "configureBeautyNodeChain: ENABLE_RELIGHT_BEAUTY value=" + relightEnabled);
        // The relight enable flag, level and direction are each optional and applied only when
        // present.
        Optional.ofNullable(relightEnabled)
                .ifPresent(value -> beautyNode.setRelightEnabled(value));

        // 7. get relight level and set to beauty node.
        Integer relightLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_RELIGHT_LEVEL);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_RELIGHT_LEVEL value=" + relightLevel);
        Optional.ofNullable(relightLevel)
                .ifPresent(value -> beautyNode.setRelightLevel(value));

        // 8. get relight direction and set to beauty node.
        Point relightDirection = (Point) makerKeys.get(MakerPrivateKey.BEAUTY_RELIGHT_DIRECTION);
        PLog.i(TAG, "configureBeautyNodeChain: BEAUTY_RELIGHT_DIRECTION value=" + relightDirection);
        Optional.ofNullable(relightDirection)
                .ifPresent(value -> beautyNode.setRelightDirection(value));

        // Enabled only after every setting is applied; each earlier return leaves the chain
        // disabled.
        beautyNodeChain.enableNodeChain(true);
    }

    /**
     * Enables single bokeh when the capture result requests it and maker keys are present. It
     * reconfigures the bokeh node, initializes either the whole chain or a subset depending on the
     * preview status, pushes the face, orientation, special-effect and flip settings, and
     * configures both JPEG nodes without thumbnails. Returns true when the chain is enabled.
     */
    private boolean configureSingleBokehNodeChain(ImageInfo imageInfo, CamCapability camCapability, ExtraBundle data) {
        NodeChain<ImageBuffer, ImageBuffer> singleBokehNodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SINGLE_BOKEH);

        if (imageInfo == null || camCapability == null || data == null) {
            PLog.e(TAG, "configureSingleBokehNodeChain: parameter is null, so return.");
            if (singleBokehNodeChain != null) {
                singleBokehNodeChain.enableNodeChain(false);
            }
            return false;
        }

        if (singleBokehNodeChain == null) {
            PLog.e(TAG, "configureSingleBokehNodeChain: singleBokehNodeChain is null, so return.");
            return false;
        }

        CaptureResult captureResult = imageInfo.getCaptureResult();
        if (captureResult == null) {
            singleBokehNodeChain.enableNodeChain(false);
            return false;
        }

        // A missing extra-info value disables the chain, as in the dual-bokeh check.
        Integer dsExtraInfo = SemCaptureResult.get(captureResult, SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO);
        if (dsExtraInfo == null || !PublicMetadata.getDsExtraInfoNeedSingleBokeh(dsExtraInfo)) {
            singleBokehNodeChain.enableNodeChain(false);
            return false;
        }

        // Unlike dual bokeh, single bokeh needs the maker-key map and is disabled without it.
        ConcurrentHashMap<MakerPrivateKey<?>, Object> makerKeys = data.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
        if (makerKeys == null) {
            singleBokehNodeChain.enableNodeChain(false);
            return false;
        }

        // 1. get each of metadata values from makerKeys.
        Integer metaBokehFaceRetouchLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_FACE_RETOUCH_LEVEL);
        PLog.i(TAG, "configureSingleBokehNodeChain: BEAUTY_FACE_RETOUCH_LEVEL value=" + metaBokehFaceRetouchLevel);
        int bokehFaceRetouchLevel = Optional.ofNullable(metaBokehFaceRetouchLevel).orElse(0);

        Integer metaBokehSlimFaceLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_SLIM_FACE_LEVEL);
        PLog.i(TAG, "configureSingleBokehNodeChain: BEAUTY_SLIM_FACE_LEVEL value=" + metaBokehSlimFaceLevel);
        int bokehSlimFaceLevel = Optional.ofNullable(metaBokehSlimFaceLevel).orElse(0);

        Integer metaBokehEyeEnlargeLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_EYE_ENLARGE_LEVEL);
        PLog.i(TAG, "configureSingleBokehNodeChain: BEAUTY_EYE_ENLARGE_LEVEL value=" + metaBokehEyeEnlargeLevel);
        int bokehEyeEnlargeLevel = Optional.ofNullable(metaBokehEyeEnlargeLevel).orElse(0);

        Integer metaBokehFaceColorLevel = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_FACE_COLOR_LEVEL);
        PLog.i(TAG, "configureSingleBokehNodeChain: BEAUTY_FACE_COLOR_LEVEL value=" + metaBokehFaceColorLevel);
        int bokehFaceColorLevel = Optional.ofNullable(metaBokehFaceColorLevel).orElse(0);

        Integer metaBokehToneMode = (Integer) makerKeys.get(MakerPrivateKey.BEAUTY_SELFIE_TONE_MODE);
        PLog.i(TAG, "configureSingleBokehNodeChain: BEAUTY_SELFIE_TONE_MODE value=" + metaBokehToneMode);
        int bokehToneMode = Optional.ofNullable(metaBokehToneMode).orElse(0);

        // Optional pair; it is passed to the node only when present, with its first and second
        // values as the two arguments.
        Pair<Integer, Integer> metaBokehSpecialEffect = (Pair<Integer, Integer>) makerKeys.get(MakerPrivateKey.SINGLE_BOKEH_SPECIAL_EFFECT_INFO);
        PLog.i(TAG, "configureSingleBokehNodeChain: SINGLE_BOKEH_SPECIAL_EFFECT_INFO value=" + metaBokehSpecialEffect);

        // 2. get single bokeh node and reconfigure it.
        SingleBokehNodeBase singleBokehNode = singleBokehNodeChain.getNode(SingleBokehNodeBase.class);
        if (singleBokehNode == null) {
            PLog.e(TAG, "configureSingleBokehNodeChain: singleBokehNode is null, so return.");
            singleBokehNodeChain.enableNodeChain(false);
            return false;
        }
        // Reconfigured before initialization, with the same arguments the factory used.
        singleBokehNode.reconfigure(new SingleBokehNodeBase.SingleBokehInitParam(new Size(0, 0),
                        null, 4, camCapability));

        // 3. initialize the whole chain for preview status 0, otherwise only the bokeh and next jpeg nodes are active.
        Integer bokehPreview = data.get(ExtraBundle.SINGLE_BOKEH_INFO_PREVIEW_STATUS);

        try {
            // A null preview status is not equal to 0, so it takes the partial-initialization
            // branch.
            if (Objects.equals(bokehPreview, 0)) {
                singleBokehNodeChain.initialize(true);
            } else {
                // In the partial branch, the pre JPEG node, both converters and the SEF node are
                // initialized with false, while the bokeh and next JPEG nodes get true.
                JpegNodeBase preJpegNodeBase = singleBokehNodeChain.getNode(JpegNodeBase.class, "preJpegNodeBase");
                preJpegNodeBase.initialize(false);

                SingleBokehNodeBase singleBokehNodeBase = singleBokehNodeChain.getNode(SingleBokehNodeBase.class);
                singleBokehNodeBase.initialize(true);

                JpegNodeBase nextJpegNodeBase = singleBokehNodeChain.getNode(JpegNodeBase.class, "nextJpegNodeBase");
                nextJpegNodeBase.initialize(true);

                ConverterNode bufferToFileConverterNode = singleBokehNodeChain.getNode(ConverterNode.class,
                        "bufferToFileConverterNode");
                bufferToFileConverterNode.initialize(false);

                SefNode sefNode = singleBokehNodeChain.getNode(SefNode.class);
                sefNode.initialize(false);

                ConverterNode fileToBufferConverterNode = singleBokehNodeChain.getNode(ConverterNode.class,
                        "fileToBufferConverterNode");
                fileToBufferConverterNode.initialize(false);
            }
        } catch (IllegalStateException e) {
            singleBokehNodeChain.enableNodeChain(false);
            return false;
        }

        // 4. set bokeh parameter to bokeh node.
        singleBokehNode.setBokehFaceRetouchLevel(bokehFaceRetouchLevel);
        // Levels default to 0 when absent and are always pushed, so earlier values do not carry
        // over.
        singleBokehNode.setSlimFaceLevel(bokehSlimFaceLevel);
        singleBokehNode.setEyeEnlargementLevel(bokehEyeEnlargeLevel);
        singleBokehNode.setFaceColorLevel(bokehFaceColorLevel);
        singleBokehNode.setSelfieToneMode(bokehToneMode);

        // 5. get orientation and special effect info and set to bokeh node.
        Integer deviceOrientation = (Integer) makerKeys.get(MakerPrivateKey.DEVICE_ORIENTATION);
        PLog.i(TAG, "configureSingleBokehNodeChain: DEVICE_ORIENTATION value=" + deviceOrientation);
        // Orientation is set only when present.
        if (deviceOrientation != null) {
            singleBokehNode.setDeviceOrientation(deviceOrientation);
        }

        if (metaBokehSpecialEffect != null) {
            singleBokehNode.setSpecialEffectInfo(metaBokehSpecialEffect.first, metaBokehSpecialEffect.second);
        }

        // save as flipped when the scaler flip mode has any flip bit set
        int scalerFlipMode = Optional.ofNullable(
                SemCaptureResult.get(captureResult, SemCaptureResult.SCALER_FLIP_MODE)).orElse(0);
        // Masks the two low bits: mode 2 gives 2 & 3 = 2, so the picture is saved flipped, while
        // mode 4 gives 0 and it is not. A missing key is read as 0.
        boolean flipProperty = (scalerFlipMode & 3) != 0;
        singleBokehNode.setSaveAsFlipProperty(flipProperty);

        // Passes the result capture size from the bundle and the possibly null preview status read
        // above.
        singleBokehNode.prepareTakePicture(data.get(ExtraBundle.INFO_RESULT_CAPTURE_SIZE), bokehPreview);

        // 6. set compress configuration to pre and next jpeg nodes.
        JpegNodeBase preJpegNodeBase = singleBokehNodeChain.getNode(JpegNodeBase.class, "preJpegNodeBase");
        // The pre and next JPEG nodes each get their own configuration, with compressType 0, no
        // thumbnail and the image's strides.
        JpegNodeBase.CompressConfiguration preJpegNodeBaseConfiguration = new JpegNodeBase.CompressConfiguration();
        preJpegNodeBaseConfiguration.compressType = 0;
        preJpegNodeBaseConfiguration.camCapability = camCapability;
        preJpegNodeBaseConfiguration.addThumbnail = false;
        preJpegNodeBaseConfiguration.rowStride = imageInfo.getStrideInfo().getRowStride();
        preJpegNodeBaseConfiguration.heightSlice = imageInfo.getStrideInfo().getHeightSlice();
        preJpegNodeBase.setCompressConfiguration(preJpegNodeBaseConfiguration);

        JpegNodeBase nextJpegNodeBase = singleBokehNodeChain.getNode(JpegNodeBase.class, "nextJpegNodeBase");
        JpegNodeBase.CompressConfiguration nextJpegBaseConfiguration = new JpegNodeBase.CompressConfiguration();
        nextJpegBaseConfiguration.compressType = 0;
        nextJpegBaseConfiguration.camCapability = camCapability;
        nextJpegBaseConfiguration.addThumbnail = false;
        nextJpegBaseConfiguration.rowStride = imageInfo.getStrideInfo().getRowStride();
        nextJpegBaseConfiguration.heightSlice = imageInfo.getStrideInfo().getHeightSlice();
        nextJpegNodeBase.setCompressConfiguration(nextJpegBaseConfiguration);

        // Enabled only at the end; every failure path above disables the chain and returns false.
        singleBokehNodeChain.enableNodeChain(true);
        return true;
    }

    /**
     * Enables the watermark chain when ENABLE_WATERMARK is true. It initializes the chain,
     * reconfigures the node, and applies the bundle's watermark bitmap and the padding position
     * when either is present. configureNodeChain may disable the chain again when a filter is
     * active.
     */
    private void configureWatermarkNodeChain(CamCapability camCapability, ExtraBundle data) {
        NodeChain<ImageBuffer, ImageBuffer> watermarkNodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_WATER_MARK);
        if (camCapability == null || data == null) {
            PLog.e(TAG, "configureWatermarkNodeChain: parameter is null, so return.");
            if (watermarkNodeChain != null) {
                watermarkNodeChain.enableNodeChain(false);
            }
            return;
        }

        if (watermarkNodeChain == null) {
            PLog.e(TAG, "configureWatermarkNodeChain: watermarkNodeChain is null, so return.");
            return;
        }

        ConcurrentHashMap<MakerPrivateKey<?>, Object> makerKeys = data.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
        if (makerKeys == null) {
            watermarkNodeChain.enableNodeChain(false);
            return;
        }

        Boolean isWaterMarkEnabled = (Boolean) makerKeys.get(MakerPrivateKey.ENABLE_WATERMARK);
        PLog.v(TAG, "configureWatermarkNodeChain: ENABLE_WATERMARK value=" + isWaterMarkEnabled);

        // A missing flag is treated as false, so the chain is disabled.
        if (isWaterMarkEnabled == null || !isWaterMarkEnabled) {
            watermarkNodeChain.enableNodeChain(false);
            return;
        }

        try {
            // An IllegalStateException during initialization disables the chain.
            watermarkNodeChain.initialize(true);
        } catch (IllegalStateException e) {
            watermarkNodeChain.enableNodeChain(false);
            return;
        }

        WaterMarkNode waterMarkNode = watermarkNodeChain.getNode(WaterMarkNode.class);
        if (waterMarkNode == null) {
            PLog.e(TAG, "configureWatermarkNodeChain: watermarkNode is null, so return.");
            watermarkNodeChain.enableNodeChain(false);
            return;
        }
        // Reconfigured on every call before the optional image and padding are applied.
        waterMarkNode.reconfigure(new WaterMarkNode.WaterMarkInitParam(camCapability));

        // The bitmap comes from the bundle itself, not the maker-key map; without it the node
        // keeps whatever image it already had.
        Bitmap watermark_image = data.get(ExtraBundle.WATERMARK_DATA_BITMAP);
        if (watermark_image != null) {
            waterMarkNode.setWaterMarkImage(watermark_image);
        }
        Point watermark_padding_position = (Point) makerKeys.get(MakerPrivateKey.WATERMARK_PADDING_POSITION);
        PLog.i(TAG, "configureWatermarkNodeChain: WATERMARK_PADDING_POSITION value=" + watermark_padding_position);
        if (watermark_padding_position != null) {
            waterMarkNode.setPaddingPosition(watermark_padding_position);
        }

        watermarkNodeChain.enableNodeChain(true);

    }

    /**
     * Creates the encoder chain once and connects it after the tail of the shared run. Must run
     * after createPostProcessingNodeChain, because it dereferences mLastPostProcessingNodeChain.
     */
    private void createEncodingNodeChain(CamCapability camCapability) {
        PLog.i(TAG, "createEncodingNodeChain E");
        NodeChain<ImageBuffer, ImageBuffer> encoderNodeChain = getNodeChain(NODE_CHAIN_KEY_ENCODER);
        if (encoderNodeChain != null) {
            PLog.i(TAG, "already created - createEncodingNodeChain X");
            return;
        }

        // The return value is dropped because the ENCODER factory registers the chain itself; the
        // next line finds it by key.
        Objects.requireNonNull(mCreateNodeChainMap.get(NODE_CHAIN_KEY_ENCODER)).apply(camCapability);
        // Puts the encoder at the very end of the shared run, after the watermark chain or
        // whatever chain the loop connected last.
        mLastPostProcessingNodeChain.connectNodeChain(getNodeChain(NODE_CHAIN_KEY_ENCODER));

        PLog.i(TAG, "createEncodingNodeChain X");
    }

    /**
     * Shared by every beauty node this controller creates. Relight, face-detection and preview
     * results are ignored, and only errors have an effect.
     */
    private final BeautyNodeBase.NodeCallback mBeautyNodeCallback = new BeautyNodeBase.NodeCallback() {
        @Override
        public void onRelightData(RelightTransformData[] relightTransformDataArray) {
            // NOP
        }

        @Override
        public void onSwFaceDetection(Face[] faces) {
            // NOP
        }

        @Override
        public void onPreviewProcessResult(int faceMeshId, Object faceMeshData) {
            // NOP
        }

        @Override
        public void onError() {
            // A beauty-node error becomes an unchecked InvalidOperationException.
            throw new InvalidOperationException("BeautyNodeBase.NodeCallback mBeautyNodeCallback throws Error");
        }
    };

    /**
     * Shared by all converter nodes in both bokeh chains; any conversion error raises
     * InvalidOperationException.
     */
    private final ConverterNode.NodeCallback mConverterNodeCallback = new ConverterNode.NodeCallback() {
        @Override
        public void onError() {
            throw new InvalidOperationException("ConverterNode.NodeCallback throws Error");
        }
    };

    /**
     * Shared by the single-bokeh node; face detection, landmarks, SEF data and bokeh info reports
     * are all ignored, while errors raise InvalidOperationException.
     */
    private final SingleBokehNodeBase.NodeCallback mSingleBokehNodeCallback = new SingleBokehNodeBase.NodeCallback() {
        @Override
        public void onSwFaceDetection(Face[] faces) {
            // NOP
        }

        @Override
        public void onPreviewLandmark(int[][] X, int[][] Y) {
            // NOP
        }

        @Override
        public void onSefData(List<byte[]> sefData) {
            // NOP
        }

        @Override
        public void onSingleBokehInfoChanged(int blurLevel, Rect[] focusedRects) {
            // NOP
        }

        @Override
        public void onError(int sessionId) {
            throw new InvalidOperationException("SingleBokehNodeBase.NodeCallback throws Error");
        }
    };

    /**
     * Builds the draft-JPEG chain once; it does nothing when the chain is already registered.
     */
    @Override
    public void createDraftJpegProcessingNodeChain(CamCapability camCapability) {
        PLog.d(TAG, "createDraftJpegProcessingNodeChain E");
        if (getNodeChain(NODE_CHAIN_KEY_DRAFT_JPEG) != null) {
            PLog.i(TAG, "already created - createDraftJpegProcessingNodeChain X");
            return;
        }

        // The factory registers the chain itself, so the return value is not needed.
        Objects.requireNonNull(mCreateNodeChainMap.get(NODE_CHAIN_KEY_DRAFT_JPEG)).apply(camCapability);
    }

    /**
     * Enables the draft chain for a filter request, using the same FILTER_ID, FILTER_INTENSITY and
     * FILTER_MODE rules as the filter stage. The decode JPEG node gets compressType 1, the effect
     * node the filter, and the encode JPEG node compressType 0, both with the image's strides.
     * Returns true only when the chain ends up enabled.
     */
    @Override
    public boolean configureDraftJpegProcessingNodeChain(ImageInfo imageInfo, CamCapability camCapability, ExtraBundle data) {
        NodeChain<ImageBuffer, ImageBuffer> draftJpegProcessingNodeChain = getNodeChain(NODE_CHAIN_KEY_DRAFT_JPEG);

        if (imageInfo == null || camCapability == null || data == null) {
            PLog.d(TAG, "configureDraftJpegProcessingNodeChain: parameter is null, so return.");
            if (draftJpegProcessingNodeChain != null) {
                draftJpegProcessingNodeChain.enableNodeChain(false);
            }
            return false;
        }

        if (draftJpegProcessingNodeChain == null) {
            PLog.d(TAG, "configureDraftJpegProcessingNodeChain: draftJpegProcessingNodeChain is null, so return.");
            return false;
        }

        ConcurrentHashMap<MakerPrivateKey<?>, Object> makerKeys = data.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
        if (makerKeys == null) {
            draftJpegProcessingNodeChain.enableNodeChain(false);
            PLog.d(TAG, "configureDraftJpegProcessingNodeChain: draftJpegProcessingNodeChain false");
            return false;
        }

        Pair<String, String> filterID = (Pair<String, String>) makerKeys.get(MakerPrivateKey.FILTER_ID);
        int filterIntensity = Optional.ofNullable((Integer) makerKeys.get(MakerPrivateKey.FILTER_INTENSITY)).orElse(10);
        int filterMode = Optional.ofNullable((Integer) makerKeys.get(MakerPrivateKey.FILTER_MODE))
                .orElse(0);

        PLog.d(TAG, "configureDraftJpegProcessingNodeChain: FilterID : " + filterID + ", Intensity : " + filterIntensity
                + ", Mode : " + filterMode);

        // For example, mode 0, a null ID or a null first part disables the chain and returns
        // false.
        if (filterID == null || filterID.first == null || filterMode == 0) {
            draftJpegProcessingNodeChain.enableNodeChain(false);
            PLog.d(TAG, "configureDraftJpegProcessingNodeChain: draftJpegProcessingNodeChain false");
            return false;
        }

        // Nodes are looked up by the names the factory gave them before the chain is initialized.
        JpegNodeBase decodeJpegNode = (JpegNodeBase) draftJpegProcessingNodeChain.getNode(JpegNodeBase.class,
                "decodeJpegNodeBase");
        SecEffectProcessorNode effectProcessorNode = (SecEffectProcessorNode) draftJpegProcessingNodeChain
                .getNode(SecEffectProcessorNode.class);
        JpegNodeBase encodeJpegNode = (JpegNodeBase) draftJpegProcessingNodeChain.getNode(JpegNodeBase.class,
                "encodeJpegNodeBase");

        try {
            // An IllegalStateException during initialization disables the chain and returns false.
            draftJpegProcessingNodeChain.initialize(true);
        } catch (IllegalStateException e) {
            draftJpegProcessingNodeChain.enableNodeChain(false);
            PLog.d(TAG, "configureDraftJpegProcessingNodeChain: draftJpegProcessingNodeChain false");
            return false;
        }

        JpegNodeBase.CompressConfiguration filterDecodeCompressConfiguration =
                new JpegNodeBase.CompressConfiguration();
        // The decode side uses compressType 1 and the encode side compressType 0, so the same
        // JpegNodeBase class both reads the draft and writes the result.
        filterDecodeCompressConfiguration.compressType = 1;
        filterDecodeCompressConfiguration.camCapability = camCapability;
        filterDecodeCompressConfiguration.rowStride = imageInfo.getStrideInfo().getRowStride();
        filterDecodeCompressConfiguration.heightSlice = imageInfo.getStrideInfo().getHeightSlice();
        decodeJpegNode.setCompressConfiguration(filterDecodeCompressConfiguration);

        // The effect node is reconfigured before the mode and effect are set, in the same order as
        // in configureFilterEffectNodeChain.
        effectProcessorNode.reconfigure(camCapability);
        effectProcessorNode.setEffectMode(filterMode);
        effectProcessorNode.setEffect(filterID.first, filterID.second, filterIntensity);

        JpegNodeBase.CompressConfiguration filterEncodeCompressConfiguration =
                new JpegNodeBase.CompressConfiguration();
        filterEncodeCompressConfiguration.compressType = 0;
        filterEncodeCompressConfiguration.camCapability = camCapability;
        filterEncodeCompressConfiguration.rowStride = imageInfo.getStrideInfo().getRowStride();
        filterEncodeCompressConfiguration.heightSlice = imageInfo.getStrideInfo().getHeightSlice();
        encodeJpegNode.setCompressConfiguration(filterEncodeCompressConfiguration);

        // Enabled only once all three nodes are configured.
        draftJpegProcessingNodeChain.enableNodeChain(true);
        PLog.d(TAG, "configureDraftJpegProcessingNodeChain: draftJpegProcessingNodeChain true");
        return true;
    }

    /**
     * After the base class releases its resources, both ends of the shared run are cleared, so the
     * next createNodeChain rebuilds the post-processing run and the encoder link.
     */
    @Override
    public void release() {
        super.release();
        mFirstPostProcessingNodeChain = null;
        mLastPostProcessingNodeChain = null;
    }
}
