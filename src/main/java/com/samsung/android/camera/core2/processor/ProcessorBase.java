/*
 * Runs requests through the node chain that the controller maps to a key, and allows only one
 * sequence at a time. The first request claims its sequence and requests with another id are
 * rejected. The claim is cleared after the last request of the sequence or after any runtime
 * failure in the chain.
 */
package com.samsung.android.camera.core2.processor;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.node.NodeChain;
import com.samsung.android.camera.core2.processor.nodeContoller.NodeController;

import java.util.Locale;

public class ProcessorBase {
    /**
     * Marks that no sequence is running.
     */
    private static final int EMPTY_SEQUENCE_ID = -1;
    protected final NodeController mNodeController;
    private int mCurrentSequenceId = EMPTY_SEQUENCE_ID;

    protected ProcessorBase(NodeController controller) {
        mNodeController = controller;
    }

    protected synchronized <InputData_T, OutputData_T, ReturnData_T> ProcessResult<ReturnData_T> process(
            NodeChain.Key<InputData_T, OutputData_T> key,
            ProcessRequest<InputData_T> processRequest, Class<ReturnData_T> clzReturn) {
        final int sequenceId = processRequest.getSequenceId();

        // An unsupported key throws before the sequence is claimed, so it leaves the current
        // sequence unchanged.
        NodeChain<InputData_T, OutputData_T> nodeChain = mNodeController.getNodeChain(key);
        if (nodeChain == null) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "process of key(id %d) is not supported in this processor", key.getId()));
        }

        // Example: sequence 3 with a total of 2 sets the id to 3; a request of sequence 4 then
        // throws until sequence 3 ends.
        if (mCurrentSequenceId == EMPTY_SEQUENCE_ID) {
            mCurrentSequenceId = sequenceId;
        } else if (mCurrentSequenceId != sequenceId) {
            throw new InvalidOperationException(String.format(Locale.UK, "already current sequence(id %d) is " +
                            "running, new sequence(id %d) can't be started", mCurrentSequenceId, sequenceId));
        }

        ExtraBundle extraBundle = processRequest.getExtraBundle();
        // A missing bundle is replaced so the sequence id can be passed down the chain, and that
        // new bundle is returned in the result.
        if (extraBundle == null) {
            extraBundle = ExtraBundle.obtain();
        }
        putProcessSequenceId(extraBundle, sequenceId);

        ReturnData_T input;
        try {
            input = nodeChain.processFull(clzReturn, processRequest.getData(), extraBundle);
        } catch (RuntimeException e) {
            endSequence();
            throw e;
        } finally {
            // The sequence id is in the bundle only during processFull; the bundle handed back in
            // the result no longer holds it.
            removeProcessSequenceId(extraBundle);
        }
        final int processCount = processRequest.getCurrentProcessCount();
        final int totalCount = processRequest.getTotalProcessCount();
        ProcessResult<ReturnData_T> result = new ProcessResult<>(key, input, extraBundle, sequenceId,
                processCount, totalCount);
        // With count 2 of total 2 the sequence ends here; lower counts keep it claimed.
        if (processCount >= totalCount) {
            endSequence();
        }
        return result;
    }

    protected synchronized void endSequence() {
        mCurrentSequenceId = EMPTY_SEQUENCE_ID;
    }

    private static void putProcessSequenceId(ExtraBundle extraBundle, int sequenceId) {
        if (extraBundle != null) {
            extraBundle.put(ExtraBundle.MULTI_PICTURE_INFO_SEQUENCE_ID, sequenceId);
        }
    }

    private static void removeProcessSequenceId(ExtraBundle extraBundle) {
        if (extraBundle != null) {
            extraBundle.remove(ExtraBundle.MULTI_PICTURE_INFO_SEQUENCE_ID);
        }
    }

    public void releaseNodeChain() {
        mNodeController.release();
    }
}
