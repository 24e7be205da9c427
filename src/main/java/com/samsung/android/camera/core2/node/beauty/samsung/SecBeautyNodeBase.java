/*
 * Holds the camera setup and the beauty and relighting settings for a beauty processing node, plus
 * the rules that decide whether a picture or preview frame needs beauty work. The constructor and
 * reconfigure copy preview size, lens facing and sensor orientation from the init parameters and
 * reset selfie tone and pro-lighting to -1. Every other setting is stored by a plain setter with
 * no range check, in protected fields open to subclasses. needPictureBeauty and needPreviewBeauty
 * read those fields through isBeautyLevelApplied and the enable and ignore flags, so their answer
 * depends on which setters ran before them.
 */
package com.samsung.android.camera.core2.node.beauty.samsung;

import android.graphics.Point;
import android.util.Size;

import com.samsung.android.camera.core2.node.beauty.BeautyNodeBase;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ConditionChecker;

public abstract class SecBeautyNodeBase extends BeautyNodeBase {
    /**
     * Assigned once in the constructor, after the null check, and never replaced.
     */
    protected final BeautyNodeBase.NodeCallback mNodeCallback;
    /**
     * Stays null until setRelightDirection is called; the getter hands back the stored Point
     * reference as it is.
     */
    protected Point mRelightDirection;
    protected Size mPreviewSize;
    /**
     * Not taken from the init parameters; it keeps the int default of 0 until setDeviceOrientation
     * is called.
     */
    protected int mDeviceOrientation;
    protected int mLensFacing;
    protected boolean mVideoMode;
    protected int mSensorOrientation;
    protected int mShootingMode;
    protected int mIsoProperty;
    protected byte[] mDebugInfo;

    protected boolean mPreviewBeautyEnable;    // Beauty is applied to preview stream
    protected int mBeautySmoothnessLevel;      // Skin smoothness beauty level
    protected int mBeautyFaceRetouchLevel;     // Face retouch beauty level
    protected int mBeautySkinBrightLevel;      // Skin brightness beauty level
    protected int mBeautyEyeEnlargeLevel;      // Eye enlargement beauty level
    protected int mBeautyFaceColorLevel;       // Face color beauty level
    protected int mBeautySlimFaceLevel;        // Slim face beauty level
    protected int mSmartBeautyLevel;           // Smart beauty level
    protected int mBeautyReshapeEyeLevel;      // Eye size beauty level
    protected int mBeautyReshapeCheekLevel;    // Cheek beauty level
    protected int mBeautyReshapeChinLevel;     // Chin beauty level
    protected int mBeautyReshapeNoseLevel;     // Nose beauty level
    protected int mBeautyReshapeLipLevel;      // Lip beauty level
    /**
     * Stored only; isBeautyLevelApplied and the two need checks never read it.
     */
    protected int mBeautyReshapeAutoSupport;   // Reshape auto support
    /**
     * Starts at -1 from the constructor and goes back to -1 on every reconfigure, so a tone set
     * before reconfiguring is lost.
     */
    protected int mSelfieToneMode;
    protected int mProLightingType;            // Pro-lighting type
    protected boolean mFrontSaveAsFlipProperty;
    protected boolean mEnableSmartBeauty;
    protected boolean mBeautyBypass;
    protected boolean mBeautyEffectIgnore;
    protected boolean mFaceDetectionEnable;
    protected boolean mBeautyStrEnable;

    protected boolean mRelightEnabled;
    protected int mRelightLevel;

    /**
     * beautyInitParam.camCapability is dereferenced without its own null check, so it must be
     * present.
     */
    public SecBeautyNodeBase(int id, CLog.Tag nodeTag, BeautyNodeBase.BeautyInitParam beautyInitParam,
                             BeautyNodeBase.NodeCallback callback, boolean hasNative) {
        super(id, nodeTag, hasNative);

        // These checks come after super() because the language requires the super call first, so
        // the superclass receives nodeTag before it is checked here.
        ConditionChecker.checkNotNull(nodeTag, "nodeTag");
        ConditionChecker.checkNotNull(beautyInitParam, "beautyInitParam");
        ConditionChecker.checkNotNull(callback, "callback");

        mPreviewSize = beautyInitParam.previewSize;
        mLensFacing = beautyInitParam.camCapability.getLensFacing();
        // Video mode and shooting mode are read only here; reconfigure leaves them at their
        // construction values.
        mVideoMode = beautyInitParam.videoMode;
        mSensorOrientation = beautyInitParam.camCapability.getSensorOrientation();
        mShootingMode = beautyInitParam.shootingMode;
        mSelfieToneMode = -1;
        mProLightingType = -1;

        mNodeCallback = callback;
    }

    @Override
    public void reconfigure(BeautyNodeBase.BeautyInitParam beautyInitParam) {
        mPreviewSize = beautyInitParam.previewSize;
        mLensFacing = beautyInitParam.camCapability.getLensFacing();
        mSensorOrientation = beautyInitParam.camCapability.getSensorOrientation();

        mSelfieToneMode = -1;
        mProLightingType = -1;
    }

    @Override
    public int getBeautyFaceRetouchLevel() {
        return mBeautyFaceRetouchLevel;
    }

    @Override
    public void setBeautyFaceRetouchLevel(int level) {
        mBeautyFaceRetouchLevel = level;
    }

    @Override
    public int getDeviceOrientation() {
        return mDeviceOrientation;
    }

    @Override

    public void setDeviceOrientation(int deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
    }

    @Override
    public int getEyeEnlargementLevel() {
        return mBeautyEyeEnlargeLevel;
    }

    @Override
    public void setEyeEnlargementLevel(int level) {
        mBeautyEyeEnlargeLevel = level;
    }

    @Override
    public int getFaceColorLevel() {
        return mBeautyFaceColorLevel;
    }

    @Override
    public void setFaceColorLevel(int level) {
        mBeautyFaceColorLevel = level;
    }

    @Override
    public int getSmartBeautyLevel() {
        return mSmartBeautyLevel;
    }

    @Override
    public void setSmartBeautyLevel(int level) {
        mSmartBeautyLevel = level;
    }

    @Override
    public boolean getSmartBeautyEnable() {
        return mEnableSmartBeauty;
    }

    @Override
    public void setSmartBeautyEnable(boolean enable) {
        mEnableSmartBeauty = enable;
    }

    @Override
    public boolean getBeautyBypass() {
        return mBeautyBypass;
    }

    @Override
    public void setBeautyBypass(boolean bypass) {
        mBeautyBypass = bypass;
    }

    @Override
    public boolean getBeautyEffectIgnore() {
        return mBeautyEffectIgnore;
    }

    @Override
    public void setBeautyEffectIgnore(boolean ignore){
        mBeautyEffectIgnore = ignore;
    }

    @Override
    public boolean getFaceDetectionEnable() {
        return mFaceDetectionEnable;
    }

    @Override
    public void setFaceDetectionEnable(boolean enable) {
        mFaceDetectionEnable = enable;
    }

    @Override
    public boolean getBeautyStrEnable() {
        return mBeautyStrEnable;
    }

    @Override
    public void setBeautyStrEnable(boolean enable) {
        mBeautyStrEnable = enable;
    }

    @Override
    public boolean getLLSProperty() {
        return false;
    }

    @Override
    public void setLLSProperty(boolean beautyDisable) {
    }

    @Override
    public int getSceneBvProperty() {
        return 0;
    }

    @Override
    public void setSceneBvProperty(int sceneBv) {
    }

    @Override
    public int getIsoProperty() {
        return mIsoProperty;
    }

    @Override
    public void setIsoProperty(int isoProperty) {
        mIsoProperty = isoProperty;
    }

    @Override
    public boolean getPreviewBeautyEnable() {
        return mPreviewBeautyEnable;
    }

    @Override
    public void setPreviewBeautyEnable(boolean enable) {
        mPreviewBeautyEnable = enable;
    }

    @Override
    public Point getRelightDirection() {
        return mRelightDirection;
    }

    @Override
    public void setRelightDirection(Point direction) {
        mRelightDirection = direction;
    }

    @Override
    public boolean getRelightEnabled() {
        return mRelightEnabled;
    }

    @Override
    public void setRelightEnabled(boolean enable) {
        mRelightEnabled = enable;
    }

    @Override
    public int getRelightLevel() {
        return mRelightLevel;
    }

    @Override
    public void setRelightLevel(int relightLevel) {
        mRelightLevel = relightLevel;
    }

    @Override
    public int getProlightingType() {
        return mProLightingType;
    }

    @Override
    public void setProlightingType(int type) {
        mProLightingType = type;
    }

    @Override
    public int getSkinBrightLevel() {
        return mBeautySkinBrightLevel;
    }

    @Override
    public void setSkinBrightLevel(int level) {
        mBeautySkinBrightLevel = level;
    }

    @Override
    public int getBeautySmoothnessLevel() {
        return mBeautySmoothnessLevel;
    }

    @Override
    public void setBeautySmoothnessLevel(int level) {
        mBeautySmoothnessLevel = level;
    }

    @Override
    public int getSlimFaceLevel() {
        return mBeautySlimFaceLevel;
    }

    @Override
    public void setSlimFaceLevel(int level) {
        mBeautySlimFaceLevel = level;
    }

    @Override
    public boolean getSaveAsFlipProperty() {
        return mFrontSaveAsFlipProperty;
    }

    @Override
    public void setSaveAsFlipProperty(boolean enable) {
        mFrontSaveAsFlipProperty = enable;
    }

    @Override
    public int getSelfieToneMode() {
        return mSelfieToneMode;
    }

    @Override
    public void setSelfieToneMode(int selfieToneMode) {
        mSelfieToneMode = selfieToneMode;
    }

    @Override
    public boolean needPictureBeauty() {
        boolean needBeauty = false;

        boolean beauatyEffectCheck = !mBeautyEffectIgnore && isBeautyLevelApplied();
        if (beauatyEffectCheck || mBeautyStrEnable) {
            needBeauty = true;
        }

        return needBeauty;
    }

    @Override
    public boolean needPreviewBeauty() {
        boolean previewBeauty = mPreviewBeautyEnable;
        // Starting at true is harmless: this value only matters when previewBeauty is true, and
        // then the branch below sets it.
        boolean beautyLevelExist = true;
        boolean needBeauty = false;

        if (previewBeauty) {
            // With the preview flag on, the ignore flag makes the levels count as absent whatever
            // their values.
            if (mBeautyEffectIgnore) {
                beautyLevelExist = false;
            } else {
                if (!(isBeautyLevelApplied())) {
                    beautyLevelExist = false;
                }
            }
        }

        // Example: preview beauty off, all levels 0 and mRelightEnabled true gives true. Preview
        // beauty on with level 5 but mBeautyEffectIgnore true and the other three flags false
        // gives false.
        if ((previewBeauty && beautyLevelExist) || mRelightEnabled ||
                mFaceDetectionEnable || mBeautyStrEnable) {
            needBeauty = true;
        }
        return needBeauty;
    }

    @Override
    public boolean isBeautyLevelApplied() {
        return (mBeautyEyeEnlargeLevel > 0) || (mBeautyFaceColorLevel > 0)
                || (mBeautyFaceRetouchLevel > 0) || (mBeautyReshapeCheekLevel > 0)
                || (mBeautyReshapeEyeLevel > 0) || (mBeautySlimFaceLevel > 0)
                || (mBeautySmoothnessLevel > 0) || (mSmartBeautyLevel > 0)
                || (mBeautyReshapeChinLevel != 0) || (mBeautyReshapeNoseLevel != 0)
                || (mBeautyReshapeLipLevel != 0) || (mBeautySkinBrightLevel != 0);
    }

    @Override
    public void setReshapeEyeLevel(int level) {
        mBeautyReshapeEyeLevel = level;
    }

    @Override
    public int getReshapeEyeLevel() {
        return mBeautyReshapeEyeLevel;
    }

    @Override
    public void setReshapeCheekLevel(int level) {
        mBeautyReshapeCheekLevel = level;
    }

    @Override
    public int getReshapeCheekLevel() {
        return mBeautyReshapeCheekLevel;
    }

    @Override
    public void setReshapeNoseLevel(int level) {
        mBeautyReshapeNoseLevel = level;
    }

    @Override
    public int getReshapeNoseLevel() {
        return mBeautyReshapeNoseLevel;
    }

    @Override
    public void setReshapeLipLevel(int level) {
        mBeautyReshapeLipLevel = level;
    }

    @Override
    public int getReshapeLipLevel() {
        return mBeautyReshapeLipLevel;
    }

    @Override
    public void setReshapeChinLevel(int level) {
        mBeautyReshapeChinLevel = level;
    }

    @Override
    public int getReshapeChinLevel() {
        return mBeautyReshapeChinLevel;
    }

    /**
     * Stored only; no decision method in this class reads it.
     */
    @Override
    public void setReshapeAutoSupport(int auto) {
        mBeautyReshapeAutoSupport = auto;
    }

    @Override
    public int getReshapeAutoSupport() {
        return mBeautyReshapeAutoSupport;
    }
}
