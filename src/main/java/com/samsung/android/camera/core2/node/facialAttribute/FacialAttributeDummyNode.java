/*
 * Stands in for a facial-attribute node when no engine is used. It is built with node id -1 and no
 * native node, logs a warning when constructed, and keeps no state. Every override passes its own
 * method name to printDummyMethodCallingMessage. The getters answer false, getInterval answers -1,
 * and the setters discard their argument.
 */
package com.samsung.android.camera.core2.node.facialAttribute;

import com.samsung.android.camera.core2.util.CLog;

public class FacialAttributeDummyNode extends FacialAttributeNodeBase {
    private static final CLog.Tag FACIAL_ATTRIBUTE_DUMMY_TAG = new CLog.Tag(FacialAttributeDummyNode.class.getSimpleName());

    public FacialAttributeDummyNode() {
        // Node id -1 with hasNativeNode false, so no native engine backs this node and no native
        // commands are sent.
        super(-1,FACIAL_ATTRIBUTE_DUMMY_TAG,false);
        CLog.w(FACIAL_ATTRIBUTE_DUMMY_TAG,"FacialAttributeDummyNode");
    }

    @Override
    public boolean getFacialAgeMode() {
        printDummyMethodCallingMessage("getFacialAgeMode");
        return false;
    }

    @Override
    public void setFacialAgeMode(boolean b) {
        printDummyMethodCallingMessage("setFacialAgeMode");
    }

    @Override
    public boolean getFacialExpressionMode() {
        printDummyMethodCallingMessage("getFacialExpressionMode");
        return false;
    }

    @Override
    public void setFacialExpressionMode(boolean b) {
        printDummyMethodCallingMessage("setFacialExpressionMode");
    }

    @Override
    public boolean getFacialGenderMode() {
        printDummyMethodCallingMessage("getFacialGenderMode");
        return false;
    }

    @Override
    public void setFacialGenderMode(boolean b) {
        printDummyMethodCallingMessage("setFacialGenderMode");
    }

    @Override
    public long getInterval() {
        printDummyMethodCallingMessage("getInterval");
        return -1;
    }

    @Override
    public void setInterval(long interval) {
        printDummyMethodCallingMessage("setInterval");
    }
}
