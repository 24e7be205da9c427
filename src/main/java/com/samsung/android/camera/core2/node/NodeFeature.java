/*
 * Decides, while this class initializes, which concrete node class stands in for each abstract
 * node base class, using a comma-separated list of library entries read from a floating-feature
 * string. Static fields initialize in textual order: first the fixed JPEG targets, then the
 * default panorama class, then the base-to-dummy pairs, and last the static block. That block
 * parses each list entry, maps the matching base class to an implementation class, and records the
 * entry's vendor and version against that class. Callers read the results only through four
 * getters, which return null for unmapped classes, and through three public flags that the same
 * parse sets. Class lookups go through Class.forName, so a missing class is logged and drops its
 * mapping instead of failing the load.
 */
package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.FloatingFeatureUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * There is no instance state: every map is static and is filled during class initialization, which
 * the JVM runs once and finishes before any other thread can call the getters.
 */
public class NodeFeature {
    /**
     * Declared before the maps because their initializer blocks log through it in their catch
     * clauses. Static fields initialize in textual order, so a TAG declared further down would
     * still be null when those blocks ran.
     */
    private static final CLog.Tag TAG = new CLog.Tag(NodeFeature.class.getSimpleName());
    /**
     * Fully qualified names of the abstract base classes. Each one is passed to Class.forName, so
     * a rename or package move must be mirrored here. Otherwise the lookup throws
     * ClassNotFoundException and the related mappings are skipped.
     */
    private static final String BEAUTY_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.beauty.BeautyNodeBase";
    private static final String PANORAMA_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.panorama.PanoramaNodeBase";
    private static final String FACE_ALIGNMENT_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentNodeBase";
    private static final String FACE_LANDMARK_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkNodeBase";
    private static final String FACE_RECOGNITION_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionNodeBase";
    private static final String FACIAL_ATTRIBUTE_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeNodeBase";
    private static final String GESTURE_ATTRIBUTE_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.gestureAttribute.GestureAttributeNodeBase";
    private static final String HAND_GESTURE_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.handGesture.HandGestureNodeBase";
    private static final String HUMAN_TRACKING_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.humanTracking.HumanTrackingNodeBase";
    /**
     * The JPEG base and its two concrete nodes are the only names used in
     * BASE_TARGET_NODE_CLASS_MAP's own initializer. They give the one target mapping that exists
     * without any feature-list entry.
     */
    private static final String JPEG_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.jpeg.JpegNodeBase";
    private static final String EXTERNAL_JPEG_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.jpeg.ExternalJpegNode";
    private static final String BASIC_JPEG_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.jpeg.BasicJpegNode";
    private static final String HUMAN_SEGMENTATION_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.humanSegmentation.HumanSegmentationNodeBase";

    /**
     * Base and dummy name pairs, which are joined in BASE_DUMMY_NODE_CLASS_MAP. Adding a new base
     * that has a dummy needs both a constant here and a put there.
     */
    private static final String MFHDR_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.mfhdr.MfHdrNodeBase";
    private static final String MFHDR_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.mfhdr.MfHdrDummyNode";
    private static final String SSHDR_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.sshdr.SsHdrNodeBase";
    private static final String SSHDR_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.sshdr.SsHdrDummyNode";
    private static final String LLHDR_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.llhdr.LlHdrNodeBase";
    private static final String LLHDR_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.llhdr.LlHdrDummyNode";
    private static final String HIFILLS_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.hifills.HifiLlsNodeBase";
    private static final String HIFILLS_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.hifills.HifiLlsDummyNode";
    private static final String SCENE_DETECION_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionNodeBase";
    private static final String SCENE_DETECION_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.sceneDetection.SceneDetectionDummyNode";
    private static final String OUTFOCUS_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.outfocus.OutFocusNodeBase";
    private static final String OUTFOCUS_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.outfocus.OutFocusDummyNode";
    private static final String DUAL_BOKEH_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.dualBokeh.DualBokehNodeBase";
    private static final String DUAL_BOKEH_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.dualBokeh.DualBokehDummyNode";
    private static final String EVENT_DETECION_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.eventDetection.EventDetectionNodeBase";
    private static final String EVENT_DETECION_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.eventDetection.EventDetectionDummyNode";
    private static final String SALIENCY_FOOD_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.food.saliencyFood.SaliencyFoodNodeBase";
    private static final String SALIENCY_FOOD_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.food.saliencyFood.SaliencyFoodDummyNode";
    private static final String DEPTH_FOOD_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.food.depthFood.DepthFoodNodeBase";
    private static final String DEPTH_FOOD_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.food.depthFood.DepthFoodDummyNode";
    private static final String INTELLIGENT_GUIDE_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideNodeBase";
    private static final String INTELLIGENT_GUIDE_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.intelligentGuide.IntelligentGuideDummyNode";
    private static final String SINGLE_BOKEH_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.singleBokeh.SingleBokehNodeBase";
    private static final String SINGLE_BOKEH_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.singleBokeh.SingleBokehDummyNode";
    private static final String STAR_EFFECT_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.starEffect.StarEffectNodeBase";
    private static final String STAR_EFFECT_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.starEffect.StarEffectDummyNode";
    private static final String LOCAL_TM_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.localtm.LocaltmNodeBase";
    private static final String LOCAL_TM_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.localtm.LocaltmDummyNode";
    private static final String SMART_SCAN_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.smartScan.SmartScanNodeBase";
    private static final String SMART_SCAN_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.smartScan.SmartScanDummyNode";
    /**
     * More dummy names, declared apart from their base names but paired in
     * BASE_DUMMY_NODE_CLASS_MAP in the same way as the ones above.
     */
    private static final String HUMAN_TRACKING_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.humanTracking.HumanTrackingDummyNode";
    private static final String BEAUTY_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.beauty.BeautyDummyNode";
    private static final String FACIAL_ATTRIBUTE_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.facialAttribute.FacialAttributeDummyNode";
    private static final String GESTURE_ATTRIBUTE_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.gestureAttribute.GestureAttributeDummyNode";
    private static final String HAND_GESTURE_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.handGesture.HandGestureDummyNode";
    private static final String FACE_ALIGNMENT_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.faceAlignment.FaceAlignmentDummyNode";
    private static final String FACE_LANDMARK_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.faceLandmark.FaceLandmarkDummyNode";
    private static final String FACE_RECOGNITION_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.faceRecognition.FaceRecognitionDummyNode";
    /**
     * This base gets a class only from a feature entry. No dummy name is declared for it, so
     * getDummyNodeClass returns null for it.
     */
    private static final String WIDE_SELFIE_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.wideselfie.WideSelfieNodeBase";
    private static final String ULTRA_LENS_DISTORTION_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionNodeBase";
    private static final String ULTRA_LENS_DISTORTION_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.ultraLensDistortion.UltraLensDistortionDummyNode";

    private static final String SUPER_NIGHT_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.superNight.SuperNightNodeBase";
    private static final String SUPER_NIGHT_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.superNight.SuperNightDummyNode";

    /**
     * The static block maps this base and also raises ENABLE_SW_ISP for the one vendor version it
     * accepts.
     */
    private static final String SW_ISP_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.swIsp.SwIspNodeBase";
    private static final String SW_ISP_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.swIsp.SwIspDummyNode";

    private static final String SUPER_RESOLUTION_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.superResolution.SuperResolutionNodeBase";
    private static final String SUPER_RESOLUTION_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.superResolution.SuperResolutionDummyNode";

    private static final String SR_DEBLUR_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.srDeblur.SrDeblurNodeBase";
    private static final String SR_DEBLUR_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.srDeblur.SrDeblurDummyNode";

    private static final String SOCIAL_IMG_ENHANCE_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.socialImgEnhance.SocialImgEnhanceNodeBase";
    private static final String SOCIAL_IMG_ENHANCE_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.socialImgEnhance.SocialImgEnhanceDummyNode";

    private static final String HIGH_RES_BASE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.highRes.HighResNodeBase";
    private static final String HIGH_RES_DUMMY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.highRes.HighResDummyNode";

    private static final String CONT_DETECTOR_BASE_NODE_CLASS_NAME =
            "com.samsung.android.camera.core2.node.contentsDetector.ContDetectorNodeBase";
    private static final String CONT_DETECTOR_DUMMY_NODE_CLASS_NAME =
            "com.samsung.android.camera.core2.node.contentsDetector.ContDetectorDummyNode";
    /**
     * These names sit in a vendor sub-package rather than directly under the feature package,
     * unlike most base and dummy names. Class.forName needs the exact real package, so the strings
     * must match it character for character.
     */
    private static final String ALL_IN_FOCUS_BASE_NODE_CLASS_NAME =
            "com.samsung.android.camera.core2.node.allInFocus.arcsoft.AllInFocusNodeBase";
    private static final String ALL_IN_FOCUS_DUMMY_NODE_CLASS_NAME =
            "com.samsung.android.camera.core2.node.allInFocus.arcsoft.AllInFocusDummyNode";
    private static final String SINGLE_IN_FOCUS_BASE_NODE_CLASS_NAME =
            "com.samsung.android.camera.core2.node.singleInFocus.samsung.SingleInFocusNodeBase";
    private static final String SINGLE_IN_FOCUS_DUMMY_NODE_CLASS_NAME =
            "com.samsung.android.camera.core2.node.singleInFocus.samsung.SingleInFocusDummyNode";

    /**
     * Concrete implementation class names, one per vendor and library version. The static block
     * picks among them using the library name and the vendor-version key it builds from each
     * feature entry.
     */
    private static final String ARC_V1_FACE_ALIGNMENT_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.faceAlignment.arcsoft.v1.ArcFaceAlignmentNode";
    private static final String ARC_V1_FACE_LANDMARK_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.faceLandmark.arcsoft.v1.ArcFaceLandmarkNode";
    private static final String ARC_V1_FACE_RECOGNITION_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.faceRecognition.arcsoft.v1.ArcFaceRecognitionNode";
    private static final String ARC_V1_HUMAN_TRACKING_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.humanTracking.arcsoft.v1.ArcHumanTrackingNode";
    /**
     * Two versions of one node type live in separate versioned packages under the same simple
     * class name, so only the full name tells them apart.
     */
    private static final String ARC_V2_HUMAN_TRACKING_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.humanTracking.arcsoft.v2.ArcHumanTrackingNode";
    private static final String ARC_V1_MFHDR_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.mfhdr.arcsoft.v1.ArcMfHdrNode";
    private static final String ARC_V2_MFHDR_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.mfhdr.arcsoft.v2.ArcMfHdrNode";
    private static final String ARC_V3_MFHDR_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.mfhdr.arcsoft.v3.ArcMfHdrNode";
    private static final String ARC_V1_SSHDR_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.sshdr.arcsoft.v1.ArcSsHdrNode";
    private static final String ARC_V1_SOCIAL_IMG_ENHANCE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.socialImgEnhance.arcsoft.v1.ArcSocialImgEnhanceNode";
    private static final String ARC_V1_HIGH_RES_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.highRes.arcsoft.v1.ArcHighResNode";
    private static final String ARC_V1_ALL_IN_FOCUS_NODE_CLASS_NAME =
            "com.samsung.android.camera.core2.node.allInFocus.arcsoft.v1.ArcAllInFocusNode";
    private static final String ARC_V1_LLHDR_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.llhdr.arcsoft.v1.ArcLlHdrNode";
    private static final String ARC_V2_LLHDR_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.llhdr.arcsoft.v2.ArcLlHdrNode";
    private static final String ARC_V3_LLHDR_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.llhdr.arcsoft.v3.ArcLlHdrNode";
    private static final String ARC_V1_SUPER_NIGHT_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.superNight.arcsoft.v1.ArcSuperNightNode";
    private static final String ARC_V2_SUPER_NIGHT_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.superNight.arcsoft.v2.ArcSuperNightNode";
    private static final String ARC_V1_SUPER_RESOLUTION_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.superResolution.arcsoft.v1.ArcSuperResolutionNode";
    private static final String ARC_V2_SUPER_RESOLUTION_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.superResolution.arcsoft.v2.ArcSuperResolutionNode";
    private static final String MPI_V1_SUPER_NIGHT_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.superNight.mpi.v1.MpiSuperNightNode";
    private static final String MPI_V2_SUPER_NIGHT_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.superNight.mpi.v2.MpiSuperNightNode";
    private static final String MPI_V1_HIFILLS_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.hifills.mpi.v1.MpiHifiLlsNode";
    private static final String ARC_V2_FACE_LANDMARK_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.faceLandmark.arcsoft.v2.ArcFaceLandmarkNode";
    private static final String MPI_V1_LLHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.llhdr.mpi.v1.MpiLlHdrNode";
    private static final String MPI_V1_MFHDR_NODE_CLASS_NAME = "com.samsung.android.camera.core2.node.mfhdr.mpi.v1.MpiMfHdrNode";
    private static final String SEC_FACIAL_ATTRIBUTE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.facialAttribute.samsung.v1.FacialAttributeNode";
    private static final String SEC_GESTURE_ATTRIBUTE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.gestureAttribute.samsung.v1.GestureAttributeNode";
    private static final String SEC_HAND_GESTURE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.handGesture.samsung.v1.SecHandGestureNode";

    private static final String SEC_V1_HUMAN_SEGMENTATION_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.humanSegmentation.samsung.v1.SecHumanSegmentationNode";
    private static final String SEC_V1_CONT_DETECTOR_NODE_CLASS_NAME =
            "com.samsung.android.camera.core2.node.contentsDetector.samsung.v1.SecContDetectorNode";

    private static final String SEC_V1_SINGLE_BOKEH_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.singleBokeh.samsung.v1.SecSingleBokehNode";
    private static final String SEC_V2_SINGLE_BOKEH_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.singleBokeh.samsung.v2.SecSingleBokehNode";
    private static final String SRIB_OUTFOCUS_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.outfocus.samsung.v1.SribOutFocusNode";
    private static final String SEC_V1_DUAL_BOKEH_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.dualBokeh.samsung.v1.SecDualBokehNode";
    private static final String SRIB_SCENE_DETECION_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.sceneDetection.samsung.v1.SribSceneDetectionNode";
    private static final String SEC_V1_EVENT_DETECION_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.eventDetection.samsung.v1.SecEventDetectionNode";
    private static final String SEC_V1_SALIENCY_FOOD_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.food.saliencyFood.samsung.v1.SecSaliencyFoodNode";
    private static final String SEC_V1_DEPTH_FOOD_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.food.depthFood.samsung.v1.SecDepthFoodNode";
    private static final String SEC_V1_INTELLIGENT_GUIDE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.intelligentGuide.samsung.v1.IntelligentGuideNode";
    private static final String SEC_V1_PANORAMA_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.panorama.samsung.v1.SecPanoramaNode";
    private static final String SEC_V2_PANORAMA_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.panorama.samsung.v2.SecPanoramaNode";
    private static final String SEC_V2_BEAUTY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.beauty.samsung.v3.SecBeautyNode";
    private static final String SEC_V4_BEAUTY_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.beauty.samsung.v4.SecBeautyNode";
    private static final String SEC_V1_LOCAL_TM_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.localtm.samsung.v1.SecLocaltmNode";
    private static final String SEC_V1_SW_ISP_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.swIsp.samsung.v1.SecSwIspNode";

    private static final String SEC_V1_WIDE_SELFIE_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.wideselfie.samsung.v1.SecWideSelfieNode";
    private static final String SEC_V1_ULTRA_LENS_DISTORTION_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.ultraLensDistortion.samsung.v1.UltraLensDistortionNode";
    private static final String SEC_V1_SR_DEBLUR_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.srDeblur.samsung.v1.SecSrDeblurNode";
    private static final String SEC_V2_SR_DEBLUR_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.srDeblur.samsung.v2.SecSrDeblurNode";
    private static final String SRIB_V1_STAR_EFFECT_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.starEffect.samsung.v1.SribStarEffectNode";

    private static final String SRCB_V1_SMART_SCAN_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.smartScan.samsung.v1.SrcbSmartScanNode";
    private static final String SRCB_V2_SMART_SCAN_NODE_CLASS_NAME =
        "com.samsung.android.camera.core2.node.smartScan.samsung.v2.SrcbSmartScanNode";
    private static final String SR_V1_SINGLE_IN_FOCUS_NODE_CLASS_NAME =
            "com.samsung.android.camera.core2.node.singleInFocus.samsung.v1.SrSingleInFocusNode";

    /**
     * Maps each base class to its concrete implementations. It is built as an anonymous HashMap
     * subclass whose instance initializer seeds the JPEG entry with both a primary and an
     * alternative class. The static block later adds one value per recognized entry, with a null
     * alternative, and replaces any earlier value for the same base.
     */
    private static final Map<Class, TargetNodeClasses> BASE_TARGET_NODE_CLASS_MAP = new HashMap<Class, TargetNodeClasses>() {{
        // The put only runs after all three Class.forName arguments are evaluated. So if any of
        // the three lookups throws, the JPEG entry is not added at all.
        try {
            put(Class.forName(JPEG_BASE_NODE_CLASS_NAME), new TargetNodeClasses(
                Class.forName(EXTERNAL_JPEG_NODE_CLASS_NAME),
                Class.forName(BASIC_JPEG_NODE_CLASS_NAME)));
        } catch (Exception e) {
            // Only logs. The map is still created but lacks the JPEG entry, and
            // getTargetNodeClasses then returns null for that base unless a feature entry maps it.
            CLog.e(TAG, "Fail to map BASE/TARGET NODE CLASS - %s", e);
        }
    }};

    /**
     * Vendor and version parsed from one feature entry. For example, "llhdr.mpi.v1_2" gives vendor
     * "mpi", major 1 and minor 2. The fields are final and set only by the constructor.
     */
    public static class NodeVersionInfo {
        /**
         * The vendor token exactly as written in the entry, without the version part.
         */
        public final String vendor;
        /**
         * Parsed with Integer.parseInt, so leading zeros are dropped: "v01" gives 1.
         */
        public final int majorVersion;
        /**
         * Zero when the entry has no underscore suffix, so "v1" and "v1_0" produce equal version
         * info.
         */
        public final int minorVersion;

        public NodeVersionInfo(String vendor, int majorVersion, int minorVersion) {
            this.vendor = vendor;
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }
    }

    /**
     * Maps an implementation class to the version info of the feature entry that selected it. It
     * starts empty and only the static block fills it, keyed by TargetNodeClasses.primary. The
     * JPEG seed classes, dummy classes and default classes never get an entry.
     */
    private static final Map<Class, NodeVersionInfo> NODE_VERSION_INFO_MAP = new HashMap<>();

    /**
     * Maps a base class to a default implementation and is seeded with a single panorama entry.
     * Nothing else in this class writes to it.
     */
    private static final Map<Class, Class> BASE_DEFAULT_NODE_CLASS_MAP = new HashMap<Class, Class>() {{
        try {
            // The default class name is written inline rather than as a constant. A failed lookup
            // of either name leaves the map empty.
            put(Class.forName(PANORAMA_BASE_NODE_CLASS_NAME),
                Class.forName("com.samsung.android.camera.core2.node.panorama.PanoramaNode"));
        } catch (Exception e) {
            CLog.e(TAG, "Fail to map BASE/DEFAULT NODE CLASS - %s", e);
        }
    }};

    /**
     * Maps a base class to the dummy class that getDummyNodeClass returns for it. All puts share
     * one try, so the first failing Class.forName stops the rest: entries before it stay, and
     * entries after it are never added.
     */
    private static final Map<Class, Class> BASE_DUMMY_NODE_CLASS_MAP = new HashMap<Class, Class>() {{
        try {
            put(Class.forName(BEAUTY_BASE_NODE_CLASS_NAME), Class.forName(BEAUTY_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(HUMAN_TRACKING_BASE_NODE_CLASS_NAME),
                Class.forName(HUMAN_TRACKING_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(FACIAL_ATTRIBUTE_BASE_NODE_CLASS_NAME),
                Class.forName(FACIAL_ATTRIBUTE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(GESTURE_ATTRIBUTE_BASE_NODE_CLASS_NAME),
                Class.forName(GESTURE_ATTRIBUTE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(HAND_GESTURE_BASE_NODE_CLASS_NAME),
                Class.forName(HAND_GESTURE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(FACE_ALIGNMENT_BASE_NODE_CLASS_NAME),
                Class.forName(FACE_ALIGNMENT_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(FACE_LANDMARK_BASE_NODE_CLASS_NAME),
                Class.forName(FACE_LANDMARK_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(FACE_RECOGNITION_BASE_NODE_CLASS_NAME),
                Class.forName(FACE_RECOGNITION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME), Class.forName(MFHDR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME), Class.forName(LLHDR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(HIFILLS_BASE_NODE_CLASS_NAME), Class.forName(HIFILLS_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SCENE_DETECION_BASE_NODE_CLASS_NAME),
                Class.forName(SCENE_DETECION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(OUTFOCUS_BASE_NODE_CLASS_NAME),
                Class.forName(OUTFOCUS_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(EVENT_DETECION_BASE_NODE_CLASS_NAME),
                Class.forName(EVENT_DETECION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SALIENCY_FOOD_BASE_NODE_CLASS_NAME),
                Class.forName(SALIENCY_FOOD_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(DEPTH_FOOD_BASE_NODE_CLASS_NAME),
                Class.forName(DEPTH_FOOD_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(INTELLIGENT_GUIDE_BASE_NODE_CLASS_NAME),
                Class.forName(INTELLIGENT_GUIDE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SINGLE_BOKEH_BASE_NODE_CLASS_NAME),
                Class.forName(SINGLE_BOKEH_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(DUAL_BOKEH_BASE_NODE_CLASS_NAME),
                Class.forName(DUAL_BOKEH_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(STAR_EFFECT_BASE_NODE_CLASS_NAME),
                Class.forName(STAR_EFFECT_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(LOCAL_TM_BASE_NODE_CLASS_NAME),
                Class.forName(LOCAL_TM_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SMART_SCAN_BASE_NODE_CLASS_NAME),
                Class.forName(SMART_SCAN_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(ULTRA_LENS_DISTORTION_BASE_NODE_CLASS_NAME),
                Class.forName(ULTRA_LENS_DISTORTION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME), Class.forName(SUPER_NIGHT_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SW_ISP_BASE_NODE_CLASS_NAME), Class.forName(SW_ISP_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SUPER_RESOLUTION_BASE_NODE_CLASS_NAME),
                Class.forName(SUPER_RESOLUTION_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(HIGH_RES_BASE_NODE_CLASS_NAME),
                Class.forName(HIGH_RES_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SOCIAL_IMG_ENHANCE_BASE_NODE_CLASS_NAME),
                Class.forName(SOCIAL_IMG_ENHANCE_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SR_DEBLUR_BASE_NODE_CLASS_NAME),
                Class.forName(SR_DEBLUR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(CONT_DETECTOR_BASE_NODE_CLASS_NAME),
                    Class.forName(CONT_DETECTOR_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(ALL_IN_FOCUS_BASE_NODE_CLASS_NAME),
                    Class.forName(ALL_IN_FOCUS_DUMMY_NODE_CLASS_NAME));
            put(Class.forName(SINGLE_IN_FOCUS_BASE_NODE_CLASS_NAME),
                    Class.forName(SINGLE_IN_FOCUS_DUMMY_NODE_CLASS_NAME));
            // The last pair. A lookup failure anywhere above keeps this one from being added.
            put(Class.forName(SSHDR_BASE_NODE_CLASS_NAME),
                    Class.forName(SSHDR_DUMMY_NODE_CLASS_NAME));
        } catch (Exception e) {
            // Logs only the first failure, because the block exits at that point.
            CLog.e(TAG, "Fail to map BASE/DUMMY NODE CLASS - %s", e);
        }
    }};

    /**
     * A pair of implementation classes for one base. In this class only the JPEG seed passes a
     * non-null alternative; every value built by the static block passes null, so callers must
     * handle a null alternative.
     */
    public static class TargetNodeClasses {
        /**
         * Used as the key in NODE_VERSION_INFO_MAP for the mappings the static block records.
         */
        public final Class primary;
        public final Class alternative;

        /**
         * Stores both references as given; there is no null check on either.
         */
        public TargetNodeClasses(Class primaryNode, Class alternativeNode) {
            this.primary = primaryNode;
            this.alternative = alternativeNode;
        }
    }

    /**
     * A plain map lookup with no fallback to the dummy or target maps. It returns null for any
     * class other than the panorama base, and also for that base if its seed lookup failed.
     */
    public static Class getDefaultNodeClass(Class baseNodeClass) {
        return BASE_DEFAULT_NODE_CLASS_MAP.get(baseNodeClass);
    }

    /**
     * Returns null for bases that have no dummy pair, such as the wide-selfie, human-segmentation,
     * panorama and JPEG bases. It also returns null for any pair lost when the map's initializer
     * stopped early.
     */
    public static Class getDummyNodeClass(Class baseNodeClass) {
        return BASE_DUMMY_NODE_CLASS_MAP.get(baseNodeClass);
    }

    /**
     * The key is the concrete implementation class, not the base class, so passing a base class
     * returns null. The classes chosen only by the JPEG seed also return null.
     */
    public static NodeVersionInfo getNodeVersionInfo(Class nodeClass) {
        return NODE_VERSION_INFO_MAP.get(nodeClass);
    }

    /**
     * Returns the latest mapping for the base: either the JPEG seed or whatever the last matching
     * feature entry put, since putAll overwrites earlier values. Returns null when nothing mapped
     * the base, including a known library whose version key matched no inner case.
     */
    public static TargetNodeClasses getTargetNodeClasses(Class baseNodeClass) {
        return BASE_TARGET_NODE_CLASS_MAP.get(baseNodeClass);
    }

    /**
     * Public mutable flags set by the static block. They are declared above that block, and static
     * initializers run in textual order. The "= false" initializers therefore run first and the
     * block's later assignments stick; declaring these fields below the block would reset them to
     * false.
     */
    public static boolean ENABLE_SELFIE_CORRECTION = false;
    /**
     * Set only by the swuwdc case for one vendor version. That case maps no class, so it records
     * no version info either.
     */
    public static boolean ENABLE_UWDC_ARC = false;
    /**
     * Set only by the sw_isp case, and only for the one vendor version listed there.
     */
    public static boolean ENABLE_SW_ISP = false;

    static {
        // Reads the comma-separated list of library entries. Splitting on a bare comma keeps any
        // surrounding spaces inside an entry. Such an entry then fails the pattern below, because
        // group 1 cannot start with whitespace and the pattern cannot end on one.
        final String[] libInfoArray = FloatingFeatureUtils.getFeatureString("SEC_FLOATING_FEATURE_CAMERA_CONFIG_VENDOR_LIB_INFO").split(",");

        // The groups are: 1 library name, 2 vendor, 3 non-digit version prefix, 4 major number, 5
        // optional minor after an underscore. For "llhdr.mpi.v1", group 1 is "llhdr", 2 is "mpi",
        // 3 is "v", 4 is "1" and 5 is null. Group 1 is greedy and \S also matches dots, so with
        // extra dots, as in "a.b.c.v2", the library name becomes "a.b" and the vendor "c".
        Pattern libInfoPattern = Pattern.compile("(\\S+)\\.(\\S+)\\.(\\D+)(\\d+)(?:_(\\d+))?");
        // One matcher is created on the first entry and reset for each later one, so no new
        // Matcher is built per entry.
        Matcher matcher = null;

        // Entries are processed in list order. This matters because a later entry's mappings
        // overwrite an earlier entry's mappings for the same base.
        for (String libInfo : libInfoArray) {
            if (null == matcher) {
                matcher = libInfoPattern.matcher(libInfo);
            } else {
                matcher.reset(libInfo);
            }
            // matches() requires the whole entry to fit the pattern, not just a prefix. Entries
            // that fail go to the else branch below, which logs them and moves on.
            if (matcher.matches()) {
                // A try for each entry: any exception, from a failed Class.forName or an
                // overflowing parseInt, discards only this entry's mappings, because they are
                // first collected in a local map.
                try {
                    final String libName = matcher.group(1);
                    final String libVendor = matcher.group(2);
                    final String libVersionName = matcher.group(3);
                    // Group 4 holds only ASCII digits, so parseInt can fail only by overflow, for
                    // example a major of 3000000000. That failure lands in the catch below.
                    final int libMajorVersion = Integer.parseInt(matcher.group(4));
                    // Group 5 is null when the entry has no underscore suffix, and the minor then
                    // defaults to 0.
                    final int libMinorVersion = (null == matcher.group(5)) ? 0 : Integer.parseInt(matcher.group(5));
                    // Builds the normalized vendor-version key, such as "mpi.v1", that the inner
                    // switches test. Locale.UK makes %d print ASCII digits whatever the device
                    // locale, so the key can match the case labels. Parsing and reformatting also
                    // strip leading zeros: "v01" becomes "v1".
                    String libVendorVersion = String.format(Locale.UK, "%s.%s%d", libVendor, libVersionName, libMajorVersion);
                    // A minor of 0 is left out, so "v1_0" yields the same key as "v1", while
                    // "v1_2" yields a key ending in "v1_2". The case labels list every suffixed
                    // form they accept.
                    if (libMinorVersion > 0) {
                        libVendorVersion += "_" + libMinorVersion;
                    }

                    // Logs the normalized key, so an entry written with "_0" appears here without
                    // the suffix.
                    CLog.i(TAG, "NODE_VERSION_INFO [%s] %s", libName, libVendorVersion);

                    // Collects this entry's mappings so they are published together, and only
                    // after the switch finishes without an exception. A throw partway through, for
                    // example in a case with two puts, leaves nothing from this entry in the
                    // shared maps.
                    final Map<Class, TargetNodeClasses> baseTargetNodeClassMap = new HashMap<>();
                    // Built for every matched entry, even when the switch adds no mapping. It is
                    // stored only against the classes this entry maps.
                    final NodeVersionInfo nodeVersionInfo = new NodeVersionInfo(libVendor, libMajorVersion, libMinorVersion);

                    // A string switch on the library name; labels must match exactly, including
                    // case. Inside each case, a nested switch on the vendor-version key picks the
                    // implementation class. A known library with an unlisted key falls out of the
                    // inner switch with nothing added and nothing logged.
                    switch (libName) {
                        // Only raises a flag, for any vendor and version. No class is mapped and
                        // no version info is recorded.
                        case "selfie_correction" :
                            ENABLE_SELFIE_CORRECTION = true;
                            break;

                        case "beauty" :
                            // Both keys map the same base, so if the list holds both entries, the
                            // later one wins.
                            switch (libVendorVersion) {
                                case "samsung.v3" :
                                    baseTargetNodeClassMap.put(Class.forName(BEAUTY_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V2_BEAUTY_NODE_CLASS_NAME), null));
                                    break;

                                case "samsung.v4" :
                                    baseTargetNodeClassMap.put(Class.forName(BEAUTY_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V4_BEAUTY_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // Four library names share one base class. If several of them appear in
                        // the list, they overwrite each other's mapping, and the implementation
                        // class takes its version info from the last one processed.
                        case "human_tracking" :
                        case "human_tracking_body" :
                        case "human_tracking_hand" :
                        case "human_tracking_face" :
                            // The minor-suffixed keys of major 1 select the same class as the
                            // plain major-1 key. The minor number survives only in the recorded
                            // version info.
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                case "arcsoft.v1_1" :
                                case "arcsoft.v1_2" :
                                    baseTargetNodeClassMap.put(Class.forName(HUMAN_TRACKING_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_HUMAN_TRACKING_NODE_CLASS_NAME), null));
                                    break;

                                case "arcsoft.v2" :
                                case "arcsoft.v2_1" :
                                    baseTargetNodeClassMap.put(Class.forName(HUMAN_TRACKING_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_HUMAN_TRACKING_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "sw_isp" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    // The flag is set before Class.forName runs, so it stays true
                                    // even if the lookup on the next line throws and the mapping
                                    // is dropped.
                                    ENABLE_SW_ISP = true;
                                    baseTargetNodeClassMap.put(Class.forName(SW_ISP_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(SEC_V1_SW_ISP_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // Majors 1 and 2 pick different classes, while the minor-1 key of major 2
                        // shares the major-2 class.
                        case "super_resolution" :
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(SUPER_RESOLUTION_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V1_SUPER_RESOLUTION_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2" :
                                case "arcsoft.v2_1" :
                                    baseTargetNodeClassMap.put(Class.forName(SUPER_RESOLUTION_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V2_SUPER_RESOLUTION_NODE_CLASS_NAME), null));
                                    break;

                            }
                            break;

                        // Two vendors are accepted here, each with two major versions, and each of
                        // the four keys maps to its own class.
                        case "super_night" :
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V1_SUPER_NIGHT_NODE_CLASS_NAME), null));
                                    break;

                                case "arcsoft.v2" :
                                    baseTargetNodeClassMap.put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V2_SUPER_NIGHT_NODE_CLASS_NAME), null));
                                    break;
                                case "mpi.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME),
                                           new TargetNodeClasses(Class.forName(MPI_V1_SUPER_NIGHT_NODE_CLASS_NAME), null));
                                    break;
                                case "mpi.v2" :
                                    baseTargetNodeClassMap.put(Class.forName(SUPER_NIGHT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(MPI_V2_SUPER_NIGHT_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // This base has no dummy. If this entry is missing or fails, neither
                        // getTargetNodeClasses nor getDummyNodeClass returns a class for it.
                        case "wide_selfie" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                case "samsung.v1_1" :
                                    baseTargetNodeClassMap.put(Class.forName(WIDE_SELFIE_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(SEC_V1_WIDE_SELFIE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "single_bokeh" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                case "samsung.v1_1" :
                                    baseTargetNodeClassMap.put(Class.forName(SINGLE_BOKEH_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(SEC_V1_SINGLE_BOKEH_NODE_CLASS_NAME), null));
                                    break;
                                case "samsung.v2" :
                                    baseTargetNodeClassMap.put(Class.forName(SINGLE_BOKEH_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V2_SINGLE_BOKEH_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "dual_bokeh" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                case "samsung.v1_1" :
                                    baseTargetNodeClassMap.put(Class.forName(DUAL_BOKEH_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(SEC_V1_DUAL_BOKEH_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // No minor-suffixed keys are listed here, so an entry such as
                        // "mfhdr.mpi.v1_1" maps nothing and logs nothing.
                        case "mfhdr" :
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V1_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2" :
                                    baseTargetNodeClassMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V2_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v3" :
                                    baseTargetNodeClassMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V3_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "mpi.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(MFHDR_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(MPI_V1_MFHDR_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // The library name here differs from the class family it maps. The feature
                        // entry must match the case label, not the class name.
                        case "image_enhance" :
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(SOCIAL_IMG_ENHANCE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_SOCIAL_IMG_ENHANCE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "llhdr" :
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V1_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2" :
                                    baseTargetNodeClassMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V2_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v3" :
                                    baseTargetNodeClassMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V3_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                                case "mpi.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(LLHDR_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(MPI_V1_LLHDR_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // Only one vendor version is accepted. Any other key leaves the base to
                        // its dummy pairing alone.
                        case "hifills" :
                            switch (libVendorVersion) {
                                case "mpi.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(HIFILLS_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(MPI_V1_HIFILLS_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // Three keys of major 1 share one class; their minor numbers differ only
                        // in the recorded version info.
                        case "face_alignment" :
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                case "arcsoft.v1_1" :
                                case "arcsoft.v1_2" :
                                    baseTargetNodeClassMap.put(Class.forName(FACE_ALIGNMENT_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V1_FACE_ALIGNMENT_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "face_landmark" :
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(FACE_LANDMARK_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V1_FACE_LANDMARK_NODE_CLASS_NAME), null));
                                    break;
                                case "arcsoft.v2" :
                                    baseTargetNodeClassMap.put(Class.forName(FACE_LANDMARK_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V2_FACE_LANDMARK_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "face_recognition" :
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(FACE_RECOGNITION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_FACE_RECOGNITION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "facial_attribute" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(FACIAL_ATTRIBUTE_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(SEC_FACIAL_ATTRIBUTE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "gesture_attribute" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(GESTURE_ATTRIBUTE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_GESTURE_ATTRIBUTE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "hand_gesture" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(HAND_GESTURE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_HAND_GESTURE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // This base has no dummy either, so a missing or failed entry leaves both
                        // lookups returning null.
                        case "human_segmentation" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(HUMAN_SEGMENTATION_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(SEC_V1_HUMAN_SEGMENTATION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "cont_detector" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(CONT_DETECTOR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_CONT_DETECTOR_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "all_in_focus" :
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(ALL_IN_FOCUS_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(ARC_V1_ALL_IN_FOCUS_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "single_in_focus" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(SINGLE_IN_FOCUS_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SR_V1_SINGLE_IN_FOCUS_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "sshdr" :
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(SSHDR_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V1_SSHDR_NODE_CLASS_NAME), null));
                                    break;

                            }
                            break;

                        // A mapping made here sits beside the default panorama class in
                        // BASE_DEFAULT_NODE_CLASS_MAP. The two maps are independent, and nothing
                        // in this class decides which one a caller uses.
                        case "panorama" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(PANORAMA_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_PANORAMA_NODE_CLASS_NAME), null));
                                    break;
                                case "samsung.v2" :
                                    baseTargetNodeClassMap.put(Class.forName(PANORAMA_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V2_PANORAMA_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "outfocus" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(OUTFOCUS_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRIB_OUTFOCUS_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "scene_detection" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(SCENE_DETECION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRIB_SCENE_DETECION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "event_detection" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(EVENT_DETECION_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_EVENT_DETECION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // One entry maps two base classes. Both puts must succeed, because a throw
                        // on the second discards the first as well, and both implementation
                        // classes get this entry's version info.
                        case "food" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(SALIENCY_FOOD_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_SALIENCY_FOOD_NODE_CLASS_NAME), null));
                                    baseTargetNodeClassMap.put(Class.forName(DEPTH_FOOD_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_DEPTH_FOOD_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "intelligent_guide" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(INTELLIGENT_GUIDE_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_INTELLIGENT_GUIDE_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "star_effect" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(STAR_EFFECT_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRIB_V1_STAR_EFFECT_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "high_res" :
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(HIGH_RES_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(ARC_V1_HIGH_RES_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // The minor-1 key shares the plain major-1 class. Other minor numbers
                        // match no label.
                        case "localtm" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                case "samsung.v1_1" :
                                    baseTargetNodeClassMap.put(Class.forName(LOCAL_TM_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_LOCAL_TM_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // The case label is an abbreviated library name, and feature entries must
                        // use it exactly.
                        case "swldc" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(ULTRA_LENS_DISTORTION_BASE_NODE_CLASS_NAME),
                                        new TargetNodeClasses(Class.forName(SEC_V1_ULTRA_LENS_DISTORTION_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // This label is camel case, unlike the snake-case labels around it. An
                        // entry spelled any other way falls to default and is logged as unknown.
                        case "srDeblur" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(SR_DEBLUR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V1_SR_DEBLUR_NODE_CLASS_NAME), null));
                                    break;
                                case "samsung.v2" :
                                    baseTargetNodeClassMap.put(Class.forName(SR_DEBLUR_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SEC_V2_SR_DEBLUR_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        case "smart_scan" :
                            switch (libVendorVersion) {
                                case "samsung.v1" :
                                    baseTargetNodeClassMap.put(Class.forName(SMART_SCAN_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRCB_V1_SMART_SCAN_NODE_CLASS_NAME), null));
                                    break;
                                case "samsung.v2" :
                                    baseTargetNodeClassMap.put(Class.forName(SMART_SCAN_BASE_NODE_CLASS_NAME),
                                            new TargetNodeClasses(Class.forName(SRCB_V2_SMART_SCAN_NODE_CLASS_NAME), null));
                                    break;
                            }
                            break;

                        // Like selfie_correction this maps no class, but here the flag is raised
                        // only for one vendor version. Any other version sets nothing and logs
                        // nothing.
                        case "swuwdc" :
                            switch (libVendorVersion) {
                                case "arcsoft.v1" :
                                    // No class mapping is added, so no version info is recorded
                                    // for this library.
                                    ENABLE_UWDC_ARC = true;
                                    break;
                            }
                            break;

                        // An unknown library name is logged and skipped. The continue jumps
                        // straight to the next entry and bypasses the publish step below, whose
                        // local map would be empty anyway.
                        default :
                            CLog.e(TAG, "Fail to map BASE/TARGET NODE CLASS - can't find class for [%s] %s", libName, libVendorVersion);
                            continue;
                    }

                    // Publishes this entry's mappings and replaces earlier values for the same
                    // base. The order of the feature list therefore decides which implementation
                    // wins.
                    BASE_TARGET_NODE_CLASS_MAP.putAll(baseTargetNodeClassMap);

                    // Records version info only for primary classes, since every alternative added
                    // here is null. When two entries select the same class, the later entry's
                    // version info replaces the earlier one's.
                    for (TargetNodeClasses targetNodeClasses : baseTargetNodeClassMap.values()) {
                        NODE_VERSION_INFO_MAP.put(targetNodeClasses.primary, nodeVersionInfo);
                    }

                } catch (Exception e) {
                    // Logs the exception and continues with the next entry. Any flag already set
                    // in this entry's case stays set.
                    CLog.e(TAG, "Fail to map BASE/TARGET NODE CLASS - %s", e);
                }
            } else {
                // Entries that do not match the pattern, such as one with no numeric version or
                // with surrounding spaces, are logged and skipped.
                CLog.e(TAG, "Fail to map BASE/TARGET NODE CLASS - invalid feature: %s", libInfo);
            }
        }
    }
}
