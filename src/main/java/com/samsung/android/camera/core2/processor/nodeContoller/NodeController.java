/*
 * Maps integer dynamic shot modes to picture-processing NodeChain keys, and keeps a per-instance
 * table of factory functions that each build a fresh NodeChain of one or more nodes for one key
 * from a camera capability. Subclasses implement createNodeChain and configureNodeChain, keep the
 * chains they build in mNodeChainMap through the protected map helpers, and callers fetch them
 * with getNodeChain or pick a key per shot mode with getNodeChainKey. The static mode table is
 * shared by every instance, and the SR factory writes into it, so isSupportIncompleteMerge can
 * answer differently once an SR chain has been built. Most node error callbacks throw
 * InvalidOperationException, turning node failures into exceptions on the thread that reports
 * them. release releases and forgets every registered chain but leaves the factories, so chains
 * can be built again afterwards.
 */
package com.samsung.android.camera.core2.processor.nodeContoller;

import android.content.Context;
import android.util.Size;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.SecEffectProcessorNode;
import com.samsung.android.camera.core2.node.SecHeifNode;
import com.samsung.android.camera.core2.node.SefNode;
import com.samsung.android.camera.core2.node.UwDistortionCorrectionNode;
import com.samsung.android.camera.core2.node.allInFocus.arcsoft.AllInFocusNodeBase;
import com.samsung.android.camera.core2.node.contentsDetector.ContDetectorNodeBase;
import com.samsung.android.camera.core2.node.hifills.HifiLlsNodeBase;
import com.samsung.android.camera.core2.node.highRes.HighResNodeBase;
import com.samsung.android.camera.core2.node.jpeg.JpegNodeBase;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.singleInFocus.samsung.SingleInFocusNodeBase;
import com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase;
import com.samsung.android.camera.core2.node.sshdr.SsHdrNodeBase;
import com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase;
import com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase;
import com.samsung.android.camera.core2.processor.util.PLog;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.DirectBuffer;
import com.samsung.android.camera.core2.util.FileUtils;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * By extending NodeController, create and configure a NodeChain.
 */

public abstract class NodeController {
    /**
     * Log tag for the CLog and PLog calls in this class.
     */
    public static final CLog.Tag TAG = new CLog.Tag(NodeController.class.getSimpleName());

    /**
     * Each key constant is an anonymous subclass of NodeChain.Key carrying an id and the picture
     * port type. The factory table uses these constants as map keys, and the SR factory compares a
     * key against NODE_CHAIN_KEY_SR with ==, so code must use these constants rather than build
     * new keys with the same id.
     */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SINGLE = new NodeChain.Key<>(0, Node.PORT_TYPE_PICTURE){};

    /**
     * Ids 1 to 9 are the keys the shot mode table can return besides SINGLE (id 0); ids 101 to 111
     * and 200 to 201 are never returned by getNodeChainKey.
     */
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_MF_HDR = new NodeChain.Key<>(1, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_LL_HDR = new NodeChain.Key<>(2, Node.PORT_TYPE_PICTURE){};

    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_HIFI_LLS = new NodeChain.Key<>(3, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SUPER_NIGHT = new NodeChain.Key<>(4, Node.PORT_TYPE_PICTURE){};

    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SR = new NodeChain.Key<>(5, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_HIGH_RES =
            new NodeChain.Key<>(6, Node.PORT_TYPE_PICTURE){};

    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_ALL_IN_FOCUS = new NodeChain.Key<>(7, Node.PORT_TYPE_PICTURE){};

    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SOCIAL_IMG_ENHANCE = new NodeChain.Key<>(8, Node.PORT_TYPE_PICTURE){};

    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SS_HDR = new NodeChain.Key<>(9, Node.PORT_TYPE_PICTURE){};

    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_BEAUTY = new NodeChain.Key<>(101, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_CORRECTION_EFFECT_PROCESSOR = new NodeChain.Key<>(102, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SINGLE_BOKEH = new NodeChain.Key<>(103, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_DUAL_BOKEH = new NodeChain.Key<>(104, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_LOCAL_TM = new NodeChain.Key<>(105, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_WATER_MARK = new NodeChain.Key<>(106, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION = new NodeChain.Key<>(107, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SR_DEBLUR = new NodeChain.Key<>(108, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_CONT_DETECTOR = new NodeChain.Key<>(109, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR = new NodeChain.Key<>(110, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_SINGLE_IN_FOCUS = new NodeChain.Key<>(111, Node.PORT_TYPE_PICTURE){};

    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_ENCODER = new NodeChain.Key<>(200, Node.PORT_TYPE_PICTURE){};
    public static final NodeChain.Key<ImageBuffer, ImageBuffer> NODE_CHAIN_KEY_DRAFT_JPEG = new NodeChain.Key<>(201, Node.PORT_TYPE_PICTURE){};

    /**
     * Shot mode to chain info table, shared by all instances. Modes that are absent, such as 27,
     * 36 or 40, fall back to NODE_CHAIN_KEY_SINGLE in getNodeChainKey and to false in
     * isSupportIncompleteMerge. Several modes share one key: 10 to 15 give HIFI_LLS, and 90, 91,
     * 100 and 101 give HIGH_RES. Each entry is its own mutable object, so changing a flag affects
     * only that mode.
     */
    protected static final Map<Integer, DynamicShotNodeChainInfo> DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP =
        new HashMap<Integer, DynamicShotNodeChainInfo>() {
        {
            // Mode 0 maps to the single-frame key, the same key that unknown modes fall back to.
            put(0, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SINGLE));

            put(10, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIFI_LLS));
            put(11, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIFI_LLS));
            put(12, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIFI_LLS));
            put(13, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIFI_LLS));
            put(14, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIFI_LLS));
            put(15, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIFI_LLS));


            put(20, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
            put(21, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
            put(22, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
            put(23, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
            put(24, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
            put(25, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
            put(26, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));


            put(28, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));
            put(29, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_MF_HDR));

            put(30, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
            put(31, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
            put(32, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
            put(33, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
            put(34, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
            put(35, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
            put(37, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
            put(38, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
            put(39, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));
            put(60, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_LL_HDR));

            // Only these two entries start with incomplete merge enabled; every other entry uses
            // the one-argument constructor and starts false. The SR factory can later turn these
            // two off, but nothing shown turns them back on.
            put(70, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SR, true));
            put(75, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SR, true));

            put(90, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIGH_RES));
            put(91, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIGH_RES));
            put(110, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_ALL_IN_FOCUS));
            put(150, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SS_HDR));

            put(80, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SUPER_NIGHT));
            put(81, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SUPER_NIGHT));
            put(82, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SUPER_NIGHT));
            put(83, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SUPER_NIGHT));

            put(100, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIGH_RES));
            put(101, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_HIGH_RES));

            put(120, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SOCIAL_IMG_ENHANCE));
            put(121, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SOCIAL_IMG_ENHANCE));
            put(122, new DynamicShotNodeChainInfo(NODE_CHAIN_KEY_SOCIAL_IMG_ENHANCE));
        }};

    /**
     * Used by the ultra lens distortion node, by the effect processor node, and for the files
     * directory that holds the SEF temp file.
     */
    protected final Context mContext;
    /**
     * Chains built and registered by subclasses, keyed by chain key. Being a ConcurrentHashMap, it
     * rejects null keys and null chains with a NullPointerException, and release can iterate it
     * while other threads add or remove entries.
     */
    protected final Map<NodeChain.Key, NodeChain> mNodeChainMap = new ConcurrentHashMap<>();
    /**
     * Factory per chain key; the Object argument is the capability, cast to CamCapability by most
     * factories, so a different type gives ClassCastException there. The constructor registers 13
     * keys; SINGLE, SUPER_NIGHT, SOCIAL_IMG_ENHANCE, BEAUTY, the bokeh, effect, watermark and
     * encoder keys get no factory here. Each call builds new nodes and a new chain and caches
     * nothing.
     */
    protected final Map<NodeChain.Key<ImageBuffer,
                ImageBuffer>,
            Function<Object, NodeChain<ImageBuffer, ImageBuffer>>> mCreateNodeChainMap = new ConcurrentHashMap<>();

    /**
     * Shared by the HEIF node of every filter effect chain this instance builds; an error becomes
     * an InvalidOperationException, while progress and thumbnails are ignored.
     */
    protected final SecHeifNode.NodeCallback mHeifNodeCallback = new SecHeifNode.NodeCallback() {
        @Override
        public void onError(int code) {
            throw new InvalidOperationException("SecHeifNode.NodeCallback throws Error");
        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int index, Size size) {

        }
    };

    /**
     * Given to both the origin and the processed JPEG nodes of the filter effect chain, so one
     * error handler serves both; an error throws, progress and thumbnails are ignored.
     */
    protected final JpegNodeBase.NodeCallback mJpegNodeCallback = new JpegNodeBase.NodeCallback() {
        @Override
        public void onError(int code) {
            throw new InvalidOperationException("JpegNodeBase.NodeCallback mJpegNodeCallback throws Error");
        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onThumbnail(DirectBuffer thumbnail, int index, Size size) {

        }
    };

    /**
     * Error callback for the SEF node of the filter effect chain; any reported error is rethrown
     * as an InvalidOperationException.
     */
    protected final SefNode.NodeCallback mSefNodeCallback = new SefNode.NodeCallback() {
        @Override
        public void onError() {
            throw new InvalidOperationException("SecHeifNode.NodeCallback throws Error");
        }
    };

    /**
     * Reads the current flag for a mode, which may differ from the table's initial value once an
     * SR factory has run. Example: mode 70 before any SR chain is built returns true; an unknown
     * mode such as 27 returns false without logging.
     */
    public static boolean isSupportIncompleteMerge(final int dynamicShotMode) {
        final DynamicShotNodeChainInfo nodeChainInfo = DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.get(dynamicShotMode);
        if (nodeChainInfo == null) {
            return false;
        }

        PLog.i(TAG, "isSupportIncompleteMerge: " + nodeChainInfo.toString());
        return nodeChainInfo.isSupportInCompleteMerge;
    }

    /**
     * Only stores the context and registers factories; no node or chain is created until a factory
     * is applied to a capability.
     */
    public NodeController(Context context) {
        mContext = context;

        // Multi-frame HDR chain: one node built by NodeFactory from an init param wrapping the
        // capability, on the picture port. Its onError throws, and its progress reports are
        // dropped.
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_MF_HDR,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<ImageBuffer, ImageBuffer>(NODE_CHAIN_KEY_MF_HDR);

                    MfHdrNodeBase mMfHdrNode = NodeFactory.create(MfHdrNodeBase.class,
                            new MfHdrNodeBase.MfHdrInitParam((CamCapability) camCapability),
                            new MfHdrNodeBase.NodeCallback() {
                                @Override
                                public void onError(ExtraBundle reqEb) {
                                    throw new InvalidOperationException("error occurred in MfHdrNode");
                                }

                                @Override
                                public void onProgress(ExtraBundle reqEb, int progress) {
                                }
                            });

                    nodeChain.addNode(mMfHdrNode, MfHdrNodeBase.class, Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                });

        // Same shape as the MF_HDR factory, with the LL_HDR key and node type; errors throw,
        // progress is ignored.
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_LL_HDR,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<ImageBuffer, ImageBuffer>(NODE_CHAIN_KEY_LL_HDR);

                    LlHdrNodeBase mLlHdrNode = NodeFactory.create(LlHdrNodeBase.class,
                            new LlHdrNodeBase.LlHdrInitParam((CamCapability) camCapability),
                            new LlHdrNodeBase.NodeCallback() {
                                @Override
                                public void onError(ExtraBundle reqEb) {
                                    throw new InvalidOperationException("error occurred in LlHdrNode");
                                }

                                @Override
                                public void onProgress(ExtraBundle reqEb, int progress) {
                                }
                            });

                    nodeChain.addNode(mLlHdrNode, LlHdrNodeBase.class, Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                });

        // Same shape again for HIFI_LLS, which the shot mode table assigns to modes 10 to 15.
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_HIFI_LLS,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<ImageBuffer, ImageBuffer>(NODE_CHAIN_KEY_HIFI_LLS);

                    HifiLlsNodeBase mHifiLlsNode = NodeFactory.create(HifiLlsNodeBase.class,
                            new HifiLlsNodeBase.HifiLlsInitParam((CamCapability) camCapability),
                            new HifiLlsNodeBase.NodeCallback() {
                                @Override
                                public void onError(ExtraBundle reqEb) {
                                    throw new InvalidOperationException("error occurred in HifiLlsNode");
                                }

                                @Override
                                public void onProgress(ExtraBundle reqEb, int progress) {
                                }
                            });

                    nodeChain.addNode(mHifiLlsNode, HifiLlsNodeBase.class, Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SR,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<ImageBuffer, ImageBuffer>(NODE_CHAIN_KEY_SR);

                    // Kept in a final local so the stream lambdas below can ask the node whether
                    // it supports incomplete merge.
                    final SuperResolutionNodeBase mSuperResolutionNode =
                            NodeFactory.create(SuperResolutionNodeBase.class,
                                    new SuperResolutionNodeBase.SuperResolutionInitParam(
                                            (CamCapability) camCapability),
                                    new SuperResolutionNodeBase.NodeCallback() {
                                        @Override
                                        public void onError(ExtraBundle reqEb) {
                                            throw new InvalidOperationException(
                                                    "error occurred in SuperResolution");
                                        }

                                        @Override
                                        public void onProgress(ExtraBundle reqEb, int progress) {
                                        }
                                    });
                    // Copies the node's answer into every static table entry that is still true
                    // and points at the SR key, that is modes 70 and 75. Example: if the node
                    // answers false, both entries become false, later SR factory runs skip them
                    // because the filter needs true, and isSupportIncompleteMerge(70) returns
                    // false for every instance from then on.
                    DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.values().stream()
                            .filter(nodeChainInfo -> nodeChainInfo.isSupportInCompleteMerge
                                    && nodeChainInfo.nodeChainKey == NODE_CHAIN_KEY_SR)
                            .forEach(nodeChainInfo -> nodeChainInfo.isSupportInCompleteMerge =
                                    mSuperResolutionNode.isSupportIncompleteMerge());

                    nodeChain.addNode(mSuperResolutionNode, SuperResolutionNodeBase.class,
                            Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                });

        // High resolution chain, which the shot mode table assigns to modes 90, 91, 100 and 101.
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_HIGH_RES,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<ImageBuffer, ImageBuffer>(NODE_CHAIN_KEY_HIGH_RES);

                    HighResNodeBase mHighResNode = NodeFactory.create(HighResNodeBase.class,
                            new HighResNodeBase.HighResInitParam((CamCapability) camCapability),
                            new HighResNodeBase.NodeCallback() {
                                @Override
                                public void onError(ExtraBundle reqEb) {
                                    // The message carries the key id (6) and the request's
                                    // sequence id, or -1 when the bundle is null or lacks one,
                                    // giving for example "nodeChain(key id: 6) with sequence(id
                                    // -1)".
                                    throw new InvalidOperationException(
                                            String.format(Locale.UK,
                                                    "error occurred in HighResNodeBase which is in "
                                                            + "nodeChain(key id: %d) with sequence(id %d)",
                                                    NODE_CHAIN_KEY_HIGH_RES.getId(),
                                                    getProcessSequenceId(reqEb)));
                                }

                                @Override
                                public void onProgress(ExtraBundle reqEb, int progress) {
                                }
                            });

                    nodeChain.addNode(mHighResNode, HighResNodeBase.class, Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_ALL_IN_FOCUS,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<ImageBuffer, ImageBuffer>(NODE_CHAIN_KEY_ALL_IN_FOCUS);

                    // Unlike the HDR factories, the error callback here is empty, so a node error
                    // raises no exception; the same holds for the single in focus, local TM, SR
                    // deblur and content detector factories.
                    AllInFocusNodeBase mAllInFocus = NodeFactory.create(AllInFocusNodeBase.class,
                            new AllInFocusNodeBase.AllInFocusInitParam((CamCapability) camCapability),
                            new AllInFocusNodeBase.NodeCallback() {
                                @Override
                                public void onError(ExtraBundle reqEb) {
                                }
                            });

                    nodeChain.addNode(mAllInFocus, AllInFocusNodeBase.class, Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SINGLE_IN_FOCUS,
                camCapability -> {
                    // Single in focus chain with one node; this key is not reached through the
                    // shot mode table.
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<>(NODE_CHAIN_KEY_SINGLE_IN_FOCUS);
                    SingleInFocusNodeBase mSingleInFocus = NodeFactory.create(SingleInFocusNodeBase.class,
                            new SingleInFocusNodeBase.SingleInFocusInitParam((CamCapability) camCapability),
                            new SingleInFocusNodeBase.NodeCallback() {
                                @Override
                                public void onError(ExtraBundle reqEb) {
                                }
                            });

                    nodeChain.addNode(mSingleInFocus, SingleInFocusNodeBase.class, Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_LOCAL_TM,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<ImageBuffer, ImageBuffer>(NODE_CHAIN_KEY_LOCAL_TM);

                    // This factory passes the capability object to NodeFactory as is, without the
                    // CamCapability cast the other factories make; the SR deblur and content
                    // detector factories, and the ultra lens distortion else branch, do the same.
                    LocaltmNodeBase mLocaltmNode = NodeFactory.create(LocaltmNodeBase.class, camCapability,
                            new LocaltmNodeBase.NodeCallback() {
                                @Override
                                public void onError(int code) {
                                }
                            });

                    nodeChain.addNode(mLocaltmNode, LocaltmNodeBase.class, Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<ImageBuffer, ImageBuffer>(NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION);

                    // The build-time NodeFeature switch picks one of two node types; either way
                    // the chain holds one node on the picture port and its errors throw.
                    if (NodeFeature.ENABLE_UWDC_ARC) {
                        // Built directly with its constructor rather than NodeFactory, and it
                        // needs mContext in addition to the capability.
                        UwDistortionCorrectionNode uwDistortionCorrectionNode =
                                new UwDistortionCorrectionNode((CamCapability) camCapability, mContext,
                                    error -> {
                                        throw new InvalidOperationException("UwDistortionCorrectionNode.NodeCallback "
                                                + "mUltraLensDistortionCallback throws Error");
                                    });

                        nodeChain.addNode(uwDistortionCorrectionNode, UwDistortionCorrectionNode.class, Node.PORT_TYPE_PICTURE);
                    } else {
                        UltraLensDistortionNodeBase ultraLensDistortionNode =
                                NodeFactory.create(UltraLensDistortionNodeBase.class, camCapability,
                                        new UltraLensDistortionNodeBase.NodeCallback() {
                                            @Override
                                            public void onError(int code) {
                                                throw new InvalidOperationException("UltraLensDistortionNodeBase.NodeCallback"
                                                        + " mUltraLensDistortionCallback throws Error");
                                            }
                                        });

                        nodeChain.addNode(ultraLensDistortionNode, UltraLensDistortionNodeBase.class, Node.PORT_TYPE_PICTURE);
                    }

                    return nodeChain;
                });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SR_DEBLUR,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<ImageBuffer, ImageBuffer>(NODE_CHAIN_KEY_SR_DEBLUR);

                    // SR deblur chain: one node from NodeFactory with the raw capability and an
                    // error callback that does nothing.
                    SrDeblurNodeBase mSrDeblurNodeBase = NodeFactory.create(SrDeblurNodeBase.class, camCapability,
                            new SrDeblurNodeBase.NodeCallback() {
                                @Override
                                public void onError(int code) {
                                }
                            });
                    nodeChain.addNode(mSrDeblurNodeBase, SrDeblurNodeBase.class, Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                });


        mCreateNodeChainMap.put(NODE_CHAIN_KEY_CONT_DETECTOR,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<>(NODE_CHAIN_KEY_CONT_DETECTOR);

                    // Content detector chain built the same way: one node, raw capability, and an
                    // empty error callback.
                    ContDetectorNodeBase mContDetectorNode = NodeFactory.create(ContDetectorNodeBase.class, camCapability,
                            new ContDetectorNodeBase.NodeCallback() {
                                @Override
                                public void onError(int code) {
                                }
                            });
                    nodeChain.addNode(mContDetectorNode, ContDetectorNodeBase.class, Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<ImageBuffer, ImageBuffer>(NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR);

                    // Five nodes are created per call: two JPEG nodes sharing mJpegNodeCallback, a
                    // HEIF node, a SEF node and the effect processor node. Errors from the JPEG,
                    // HEIF, SEF and effect processor callbacks all throw.
                    JpegNodeBase mOriginJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                    JpegNodeBase mProcessedJpegNode = NodeFactory.create(JpegNodeBase.class, mJpegNodeCallback);
                    SecHeifNode mProcessedHeifNode = new SecHeifNode((CamCapability) camCapability, mHeifNodeCallback);
                    // The SEF node gets a file named filter_effect_ppp_temp.jpg under the app
                    // files directory, the same path on every call of this factory.
                    SefNode mSefNode = new SefNode(mSefNodeCallback,
                            FileUtils.createFile(new File(mContext.getFilesDir(), "filter_effect_ppp_temp.jpg")));
                    SecEffectProcessorNode mBasicEffectProcessorNode = new SecEffectProcessorNode(
                            (CamCapability) camCapability, new SecEffectProcessorNode.NodeCallback() {
                        @Override
                        public void onError(int code) {
                            throw new InvalidOperationException("SecEffectProcessorNode.NodeCallback "
                                    + "mEffectProcessorNodeCallback throws Error");
                        }
                    }, mContext);

                    // Nodes are added in this order; the two JPEG nodes share a class, so the
                    // extra names "origin" and "processed" are what tell them apart in the chain.
                    nodeChain.addNode(mOriginJpegNode, JpegNodeBase.class, "origin", Node.PORT_TYPE_PICTURE);
                    nodeChain.addNode(mBasicEffectProcessorNode, SecEffectProcessorNode.class, Node.PORT_TYPE_PICTURE);
                    nodeChain.addNode(mProcessedJpegNode, JpegNodeBase.class, "processed", Node.PORT_TYPE_PICTURE);
                    nodeChain.addNode(mProcessedHeifNode, SecHeifNode.class, Node.PORT_TYPE_PICTURE);
                    nodeChain.addNode(mSefNode, SefNode.class, Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                });

        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SS_HDR,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> nodeChain =
                            new NodeChain<>(NODE_CHAIN_KEY_SS_HDR);

                    // Single-node chain for SS_HDR, the key the shot mode table gives mode 150;
                    // its errors throw and progress is ignored.
                    SsHdrNodeBase mSsHdrNode = NodeFactory.create(SsHdrNodeBase.class,
                            new SsHdrNodeBase.SsHdrInitParam((CamCapability) camCapability),
                            new SsHdrNodeBase.NodeCallback() {
                                @Override
                                public void onError(ExtraBundle reqEb) {
                                    throw new InvalidOperationException("error occurred in SsHdrNode");
                                }

                                @Override
                                public void onProgress(ExtraBundle reqEb, int progress) {
                                }
                            });
                    nodeChain.addNode(mSsHdrNode, SsHdrNodeBase.class, Node.PORT_TYPE_PICTURE);
                    return nodeChain;
                });
    }

    /**
     * These four helpers take the map as a parameter so a subclass can use a map other than
     * mNodeChainMap. The lookup result is unchecked: the caller's type arguments are trusted to
     * match the stored chain, and a missing key yields null.
     */
    protected <InputData_T, OutputData_T> NodeChain<InputData_T, OutputData_T> getNodeChain(
            final Map<NodeChain.Key, NodeChain> nodeChainMap, final NodeChain.Key<InputData_T, OutputData_T> key) {
        return nodeChainMap.get(key);
    }

    /**
     * Replaces any chain already stored under the key without releasing it, so a caller replacing
     * a chain should release the old one first.
     */
    protected <InputData_T, OutputData_T> void registerNodeChain(
            final Map<NodeChain.Key, NodeChain> nodeChainMap,
            final NodeChain.Key<InputData_T, OutputData_T> key, NodeChain<InputData_T, OutputData_T> nodeChain) {
        nodeChainMap.put(key, nodeChain);
    }

    protected <InputData_T, OutputData_T> boolean containNodeChain(
            final Map<NodeChain.Key, NodeChain> nodeChainMap, final NodeChain.Key<InputData_T, OutputData_T> key) {
        return nodeChainMap.containsKey(key);
    }

    /**
     * Only drops the entry; the removed chain is not released here.
     */
    protected <InputData_T, OutputData_T> void removeNodeChain(
            final Map<NodeChain.Key, NodeChain> nodeChainMap, final NodeChain.Key<InputData_T, OutputData_T> key) {
        nodeChainMap.remove(key);
    }

    /**
     * Subclasses build the chain for a key and shot mode, typically through mCreateNodeChainMap,
     * and store it so getNodeChain and release can reach it.
     */
    public abstract void createNodeChain(final NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
                                  int dynamicShotMode, ImageInfo imageInfo, CamCapability camCapability);

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void createDraftJpegProcessingNodeChain(final CamCapability camCapability) {

    }

    /**
     * Subclasses set up an already built chain for one request, using the requested image info and
     * the request's extra bundle.
     */
    public abstract void configureNodeChain(final NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
                                     int dynamicShotMode, ImageInfo reqImageInfo, CamCapability camCapability,
                                     ExtraBundle reqEb);

    /**
     * Returning false tells callers that no draft JPEG chain was configured; subclasses that
     * support one override this.
     */
    public boolean configureDraftJpegProcessingNodeChain(ImageInfo reqImageInfo,
                                                            CamCapability camCapability, ExtraBundle reqEb) {
        return false;
    }

    /**
     * Returns -1 when the bundle is null, holds no sequence id, or its get throws
     * IllegalArgumentException. Example: a bundle with sequence id 3 gives 3, and an empty bundle
     * gives -1. Used in the HIGH_RES error message.
     */
    protected static int getProcessSequenceId(final ExtraBundle extraBundle) {
        if (extraBundle == null) {
            return -1;
        }

        try {
            Integer sequenceId = extraBundle.get(ExtraBundle.MULTI_PICTURE_INFO_SEQUENCE_ID);
            return sequenceId != null ? sequenceId : -1;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * Looks up only this instance's mNodeChainMap and returns null for a key no subclass has
     * registered.
     */
    public <InputData_T, OutputData_T> NodeChain<InputData_T, OutputData_T> getNodeChain(final NodeChain.Key<InputData_T,
            OutputData_T> nodeChainKey) {
        return mNodeChainMap.get(nodeChainKey);
    }

    /**
     * Never returns null: unknown modes are logged as a warning and get NODE_CHAIN_KEY_SINGLE.
     * Example: mode 91 gives HIGH_RES, and mode 27 gives SINGLE with a warning.
     */
    public NodeChain.Key<ImageBuffer, ImageBuffer> getNodeChainKey(final int dynamicShotMode) {
        final DynamicShotNodeChainInfo nodeChainInfo = DYNAMIC_SHOT_MODE_NODE_CHAIN_KEY_MAP.get(dynamicShotMode);
        if (nodeChainInfo == null) {
            CLog.w(TAG, "getNodeChainKey - invalid key : " + dynamicShotMode);
            return NODE_CHAIN_KEY_SINGLE;
        }

        return nodeChainInfo.nodeChainKey;
    }

    /**
     * Releases all node chains and clears them.
     */
    public void release() {
        // Every chain present during the loop is released before the map is cleared; the factory
        // table is left alone, so chains can be rebuilt and registered again.
        for (final NodeChain nodeChain : mNodeChainMap.values()) {
            nodeChain.release();
        }
        mNodeChainMap.clear();
    }

    /**
     * Table entry pairing a chain key with an incomplete merge flag. Both fields are public and
     * mutable; the SR factory writes the flag.
     */
    public static class DynamicShotNodeChainInfo {
        public NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey;
        public boolean isSupportInCompleteMerge;

        /**
         * Defaults the flag to false, which is how most table entries are built.
         */
        public DynamicShotNodeChainInfo(final NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey) {
            this(nodeChainKey, false);
        }

        public DynamicShotNodeChainInfo(final NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey,
                final boolean isSupportInCompleteMerge) {
            this.nodeChainKey = nodeChainKey;
            this.isSupportInCompleteMerge = isSupportInCompleteMerge;
        }

        /**
         * Logged by isSupportIncompleteMerge, e.g. "DynamicShotNodeChainInfo{nodeChainKey Id=5,
         * isSupportInCompleteMerge=true}" for mode 70 before any SR chain is built.
         */
        @Override
        public String toString() {
            return "DynamicShotNodeChainInfo{" +
                    "nodeChainKey Id=" + nodeChainKey.getId() +
                    ", isSupportInCompleteMerge=" + isSupportInCompleteMerge +
                    '}';
        }
    }
}
