/*
 * Builds and configures the image post-processing node chains for this controller. The constructor
 * adds a social-image-enhance factory to the inherited mCreateNodeChainMap. createNodeChain first
 * builds a linear pipeline: the contents-detector chain, then each listed chain not yet
 * registered, each connected after the previous one. It then builds every other factory chain,
 * points its output at the head of that pipeline, and registers the head under
 * NODE_CHAIN_KEY_SINGLE. configureNodeChain looks up those registered chains and initializes or
 * enables their nodes from the sample capture result and the maker private keys, catching
 * IllegalStateException per node so that one failure does not stop the rest.
 */
package com.samsung.android.camera.core2.processor.nodeContoller;

import android.content.Context;
import android.util.Pair;

import com.samsung.android.camera.core2.CamCapability;
import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.MakerPrivateKey;
import com.samsung.android.camera.core2.PublicMetadata;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.local.vendorkey.SemCaptureResult;
import com.samsung.android.camera.core2.node.Node;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.node.NodeFactory;
import com.samsung.android.camera.core2.node.NodeFeature;
import com.samsung.android.camera.core2.node.SecEffectProcessorNode;
import com.samsung.android.camera.core2.node.UwDistortionCorrectionNode;
import com.samsung.android.camera.core2.node.allInFocus.arcsoft.AllInFocusNodeBase;
import com.samsung.android.camera.core2.node.contentsDetector.ContDetectorNodeBase;
import com.samsung.android.camera.core2.node.hifills.HifiLlsNodeBase;
import com.samsung.android.camera.core2.node.highRes.HighResNodeBase;
import com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase;
import com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase;
import com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase;
import com.samsung.android.camera.core2.node.singleInFocus.samsung.SingleInFocusNodeBase;
import com.samsung.android.camera.core2.node.socialImgEnhance.SocialImgEnhanceNodeBase;
import com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase;
import com.samsung.android.camera.core2.node.sshdr.SsHdrNodeBase;
import com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ImageBuffer;
import com.samsung.android.camera.core2.util.ImageInfo;
import com.samsung.android.camera.core2.util.MemoryUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class IppNodeController extends NodeController {
    /**
     * Head of the post-processing pipeline, which is the contents-detector chain. Every other
     * factory chain connects to it, it is registered as NODE_CHAIN_KEY_SINGLE, and release sets it
     * to null.
     */
    private NodeChain<ImageBuffer, ImageBuffer> mFirstPostProcessingNodeChain;

    /**
     * Creates a new instance.
     *
     * @param context android context of process
     */
    public IppNodeController(Context context) {
        super(context);
        // Registering the factory at construction puts it in mCreateNodeChainMap before
        // createNodeChain iterates that map.
        addCreateNode();
    }

    /**
     * Pipeline order after the contents-detector chain, since each created chain is connected
     * behind the previous one. The contents-detector key is registered before this list is walked,
     * so when containNodeChain reports it present it is skipped. The result is contents detector →
     * single in focus → local TM → SR deblur → ultra lens distortion → filter effect.
     */
    private final List<NodeChain.Key<ImageBuffer, ImageBuffer>> mConnectPostNodeChainList = Arrays.asList(
            NODE_CHAIN_KEY_SINGLE_IN_FOCUS,
            NODE_CHAIN_KEY_CONT_DETECTOR,
            NODE_CHAIN_KEY_LOCAL_TM,
            NODE_CHAIN_KEY_SR_DEBLUR,
            NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION,
            NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR
    );

    /**
     * The factory receives the capability as Object and casts it to CamCapability, matching what
     * createNodeChain passes to apply.
     */
    private void addCreateNode() {
        mCreateNodeChainMap.put(NODE_CHAIN_KEY_SOCIAL_IMG_ENHANCE,
                camCapability -> {
                    NodeChain<ImageBuffer, ImageBuffer> socialImgEnhanceNodeChain = new NodeChain<>(NODE_CHAIN_KEY_SOCIAL_IMG_ENHANCE);

                    // Add SIENode
                    SocialImgEnhanceNodeBase socialImgEnhanceNode = NodeFactory.create(
                            SocialImgEnhanceNodeBase.class,
                            new SocialImgEnhanceNodeBase.SocialImgEnhanceParam((CamCapability) camCapability),
                            new SocialImgEnhanceNodeBase.NodeCallback() {
                                // Progress reports from this node are ignored.
                                @Override
                                public void onProgress(ExtraBundle extraBundle, int progress) {

                                }

                                @Override
                                public void onError(ExtraBundle extraBundle) {
                                    // A node error is turned into an InvalidOperationException
                                    // carrying the chain key id and the sequence id read from the
                                    // bundle.
                                    throw new InvalidOperationException(String.format(Locale.UK,
                                            "error occurred in socialImgEnhanceNode which is in nodeChain(key id: %d) with sequence(id %d)",
                                            NODE_CHAIN_KEY_SOCIAL_IMG_ENHANCE.getId(),
                                            getProcessSequenceId(extraBundle)));
                                }
                            });

                    // The node is attached on the picture port type.
                    socialImgEnhanceNodeChain.addNode(socialImgEnhanceNode, SocialImgEnhanceNodeBase.class, Node.PORT_TYPE_PICTURE);
                    return socialImgEnhanceNodeChain;
                });

    }

    @Override
    public void createNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> key, int cameraId, ImageInfo sampleImageInfo, CamCapability camCapability) {
        // The pipeline is built first so that mFirstPostProcessingNodeChain is set before any
        // other chain is connected to it below.
        createPostProcessingNodeChain(camCapability);

        for (Map.Entry<NodeChain.Key<ImageBuffer, ImageBuffer>, Function<Object, NodeChain<ImageBuffer, ImageBuffer>>> entry : mCreateNodeChainMap.entrySet()) {
            NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey = entry.getKey();
            // NODE_CHAIN_KEY_SINGLE is left out because the pipeline head is registered under it
            // afterwards. Keys already registered, including every pipeline chain, are skipped so
            // they are not rebuilt.
            if (nodeChainKey != NODE_CHAIN_KEY_SINGLE && !containNodeChain(mNodeChainMap, nodeChainKey)) {

                NodeChain<ImageBuffer, ImageBuffer> nodeChain = entry.getValue().apply(camCapability);

                registerNodeChain(mNodeChainMap, nodeChainKey, nodeChain);
                // The chain's output feeds the pipeline head. For example, social image enhance
                // results then pass through contents detector, single in focus and the rest of the
                // pipeline.
                nodeChain.connectNodeChain(mFirstPostProcessingNodeChain);

                try {
                    // Eager initialization happens only on devices at or above the high memory
                    // level. Elsewhere the chain stays uninitialized here, and a failed
                    // initialization is ignored so the loop goes on to build the remaining chains.
                    if (MemoryUtils.getDeviceMemoryLevel() >= MemoryUtils.DEVICE_MEMORY_LEVEL_HIGH) {
                        nodeChain.initialize(true, true);
                    }
                } catch (IllegalStateException e) {
                }
            }
        }
        // Registering the head under NODE_CHAIN_KEY_SINGLE means that key runs the pipeline with
        // no front chain.
        registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SINGLE, mFirstPostProcessingNodeChain);
    }

    private void createPostProcessingNodeChain(
            CamCapability camCapability
    ) {
        // The contents-detector chain is always built and registered, with no presence check. It
        // becomes both the head and the first tail of the pipeline.
        NodeChain<ImageBuffer, ImageBuffer> contDetectorNodeChain = mCreateNodeChainMap.get(NODE_CHAIN_KEY_CONT_DETECTOR).apply(camCapability);
        registerNodeChain(mNodeChainMap, NODE_CHAIN_KEY_CONT_DETECTOR, contDetectorNodeChain);
        mFirstPostProcessingNodeChain = contDetectorNodeChain;
        // Tracks the last chain connected so far; each new chain is attached behind it.
        NodeChain<ImageBuffer, ImageBuffer> preConnectNodeChain = mFirstPostProcessingNodeChain;
        for (NodeChain.Key<ImageBuffer, ImageBuffer> nodeChainKey : mConnectPostNodeChainList) {
            // A chain that is already registered is neither rebuilt nor reconnected, so the next
            // new chain attaches to the current tail.
            if (containNodeChain(mNodeChainMap, nodeChainKey)) {
                continue;
            }

            NodeChain<ImageBuffer, ImageBuffer> nodeChain = mCreateNodeChainMap.get(nodeChainKey).apply(camCapability);
            registerNodeChain(mNodeChainMap, nodeChainKey, nodeChain);
            preConnectNodeChain.connectNodeChain(nodeChain);
            preConnectNodeChain = nodeChain;

        }
    }

    @Override
    public void configureNodeChain(NodeChain.Key<ImageBuffer, ImageBuffer> key, int cameraId, ImageInfo sampleImageInfo, CamCapability camCapabilityIn, ExtraBundle extraBundle) {
        CLog.i(CLog.PERFORMANCE_TAG, "IppNodeController - configureNodeChain E");

        // Contents Detector
        ContDetectorNodeBase contDetectorNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_CONT_DETECTOR).getNode(ContDetectorNodeBase.class);
        // A missing node is skipped. The flag comes from the dynamic-shot extra info in the sample
        // capture result, and an absent value counts as 0 before PublicMetadata extracts the
        // contents-detector flag.
        if (contDetectorNode != null) {
            try {
                contDetectorNode.initialize(PublicMetadata.getDsExtraInfoNeedContDet(Optional.ofNullable(
                        SemCaptureResult.get(sampleImageInfo.getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0)));
            } catch (IllegalStateException ignore) {
            }
        }

        // Local Tone Mapping
        LocaltmNodeBase localtmNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_LOCAL_TM).getNode(LocaltmNodeBase.class);
        if (localtmNode != null) {
            try {
                // Same pattern as the contents detector, but PublicMetadata extracts the local-TM
                // flag from the extra info.
                localtmNode.initialize(PublicMetadata.getDsExtraInfoNeedLTM(Optional.ofNullable(
                        SemCaptureResult.get(sampleImageInfo.getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0)));
            } catch (IllegalStateException ignore) {
            }
        }

        // SR Deblur
        SrDeblurNodeBase deblurNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SR_DEBLUR).getNode(SrDeblurNodeBase.class);
        if (deblurNode != null) {
            try {
                // Same pattern again, using the SR-deblur flag.
                deblurNode.initialize(PublicMetadata.getDsExtraInfoNeedSrDeblur(Optional.ofNullable(
                        SemCaptureResult.get(sampleImageInfo.getCaptureResult(), SemCaptureResult.CONTROL_DYNAMIC_SHOT_EXTRA_INFO)).orElse(0)));
            } catch (IllegalStateException ignore) {
            }
        }

        // Ultra Lens Distortion
        try {
            // The feature flag chooses which node class is looked up in the ultra-lens-distortion
            // chain. Either node is enabled only when the correction mode equals 1, and a null
            // mode gives false through Objects.equals.
            if (NodeFeature.ENABLE_UWDC_ARC) {
                UwDistortionCorrectionNode uwDistortionCorrectionNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION).getNode(UwDistortionCorrectionNode.class);
                if (uwDistortionCorrectionNode != null) {
                    Integer distortionStatus = SemCaptureResult.get(sampleImageInfo.getCaptureResult(), SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE);
                    uwDistortionCorrectionNode.initialize(Objects.equals(distortionStatus, 1));
                }
            } else {
                UltraLensDistortionNodeBase ultraLensDistortionNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ULTRA_LENS_DISTORTION).getNode(UltraLensDistortionNodeBase.class);
                if (ultraLensDistortionNode != null) {
                    Integer distortionStatus = SemCaptureResult.get(sampleImageInfo.getCaptureResult(), SemCaptureResult.CONTROL_LENS_DISTORTION_CORRECTION_MODE);
                    ultraLensDistortionNode.initialize(Objects.equals(distortionStatus, 1));
                }
            }
        } catch (IllegalStateException ignored) {

        }

        // Filter Effect
        ConcurrentHashMap<MakerPrivateKey<?>, Object> privatePublicMetadata = extraBundle.get(ExtraBundle.CONTROL_MAKER_PRIVATE_KEYS);
        // Without maker private keys, the filter chain's enabled state is left as it was.
        if (privatePublicMetadata != null) {
            // Filter Effect Processor Node
            Pair<String, String> filterId = (Pair<String, String>) privatePublicMetadata.get(MakerPrivateKey.FILTER_ID);
            // Defaults used when a key is absent: intensity 10 and mode 0.
            int filterIntensity = Optional.ofNullable((Integer) privatePublicMetadata.get(MakerPrivateKey.FILTER_INTENSITY)).orElse(10);
            int filterMode = Optional.ofNullable((Integer) privatePublicMetadata.get(MakerPrivateKey.FILTER_MODE)).orElse(0);
            NodeChain<ImageBuffer, ImageBuffer> effectProcessorNodeChain = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_FILTER_EFFECT_PROCESSOR);

            // A filter is applied only with a non-null filter id pair, a non-null first element
            // and a nonzero mode. For example, an id with no FILTER_MODE entry resolves to mode 0
            // and disables the chain.
            if (filterId != null && filterId.first != null && filterMode != 0) {
                CLog.i(TAG, "configureFilterEffectNodeChain - EffectProcessorNode FilterID : " + filterId +
                        ", Intensity : " + filterIntensity + ", Mode " + filterMode);
                try {
                    // The chain is initialized before its node is configured. An
                    // IllegalStateException anywhere in this setup disables the chain instead of
                    // leaving it half set up.
                    effectProcessorNodeChain.initialize(false);
                    SecEffectProcessorNode effectProcessorNode = (SecEffectProcessorNode) effectProcessorNodeChain.getNode(SecEffectProcessorNode.class);
                    effectProcessorNode.setEffectMode(filterMode);
                    effectProcessorNode.setEffect(filterId.first, filterId.second, filterIntensity);
                    effectProcessorNode.setActivate(true);
                    effectProcessorNodeChain.enableNodeChain(true);
                } catch (IllegalStateException e) {
                    effectProcessorNodeChain.enableNodeChain(false);
                }
            } else {
                effectProcessorNodeChain.enableNodeChain(false);
            }
        }

        // Single In Focus Node
        SingleInFocusNodeBase node = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SINGLE_IN_FOCUS).getNode(SingleInFocusNodeBase.class);
        // Each remaining node is initialized here only if present and not already initialized, so
        // a node started earlier, for example by eager initialization on a high-memory device, is
        // not initialized twice. The same guard and catch repeat for each node below.
        if (node != null && !node.isInitialized()) {
            try {
                node.initialize(true, true);
            } catch (IllegalStateException ignore) {
            }
        }

        // MFHDR Node
        MfHdrNodeBase mfHdrNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_MF_HDR).getNode(MfHdrNodeBase.class);
        if (mfHdrNode != null && !mfHdrNode.isInitialized()) {
            try {
                mfHdrNode.initialize(true, true);
            } catch (IllegalStateException ignore) {
            }
        }

        // LLHDR Node
        LlHdrNodeBase llHdrNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_LL_HDR).getNode(LlHdrNodeBase.class);
        if (llHdrNode != null && !llHdrNode.isInitialized()) {
            try {
                llHdrNode.initialize(true, true);
            } catch (IllegalStateException ignore) {
            }
        }

        // HiFiLLS Node
        HifiLlsNodeBase hifiLlsNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_HIFI_LLS).getNode(HifiLlsNodeBase.class);
        if (hifiLlsNode != null && !hifiLlsNode.isInitialized()) {
            try {
                hifiLlsNode.initialize(true, true);
            } catch (IllegalStateException ignore) {
            }
        }

        // High Res Node
        HighResNodeBase balanceShotNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_HIGH_RES).getNode(HighResNodeBase.class);
        // The node taken from the high-res chain is a HighResNodeBase, whatever the local name
        // suggests.
        if (balanceShotNode != null && !balanceShotNode.isInitialized()) {
            try {
                balanceShotNode.initialize(true, true);
            } catch (IllegalStateException ignore) {
            }
        }

        // Social Enhance Node
        SocialImgEnhanceNodeBase socialImgEnhanceNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SOCIAL_IMG_ENHANCE).getNode(SocialImgEnhanceNodeBase.class);
        if (socialImgEnhanceNode != null && !socialImgEnhanceNode.isInitialized()) {
            try {
                socialImgEnhanceNode.initialize(true, true);
            } catch (IllegalStateException ignore) {
            }
        }

        // All In Focus Node
        AllInFocusNodeBase allInFocusNodeBase = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_ALL_IN_FOCUS).getNode(AllInFocusNodeBase.class);
        if (allInFocusNodeBase != null && !allInFocusNodeBase.isInitialized()) {
            try {
                allInFocusNodeBase.initialize(true, true);
            } catch (IllegalStateException ignore) {

            }
        }

        // SSHDR Node
        SsHdrNodeBase ssHdrNode = getNodeChain(mNodeChainMap, NODE_CHAIN_KEY_SS_HDR).getNode(SsHdrNodeBase.class);
        if (ssHdrNode != null && !ssHdrNode.isInitialized()) {
            try {
                ssHdrNode.initialize(true, true);
            } catch (IllegalStateException ignore) {
            }
        }

        CLog.i(CLog.PERFORMANCE_TAG, "IppNodeController - configureNodeChain X");
    }

    @Override
    public void release() {
        super.release();

        // The pipeline head is dropped after the base class releases its state.
        mFirstPostProcessingNodeChain = null;

    }
}
