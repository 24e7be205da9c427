package com.samsung.android.camera.core2.node;

import com.samsung.android.camera.core2.ExtraBundle;
import com.samsung.android.camera.core2.exception.InvalidOperationException;
import com.samsung.android.camera.core2.util.CLog;
import com.samsung.android.camera.core2.util.ReflectionUtils;
import com.sec.android.app.TraceWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a chain of {@link Node}s connected through their ports.
 * <p>Data passed to {@link #process} enters the first node's input port, whose port type is given by the {@link Key},
 * and the result of the last node is returned.</p>
 *
 * @param <InputData_T>  InputData class type
 * @param <OutputData_T> OutputData class type
 */
public class NodeChain<InputData_T, OutputData_T> {
    private static final CLog.Tag TAG = new CLog.Tag(NodeChain.class.getSimpleName());

    /**
     * Kept in chain order from input to output; the list index of an entry is its position in the
     * chain, and each entry records the port type used to feed that node from its predecessor.
     */
    private final List<NodeConnectionInfo> mNodeConnectionInfoList = new ArrayList<>();
    /**
     * Lookup by tag only. A second node added under an existing tag replaces the first here while
     * both stay in the chain list.
     */
    private final Map<String, Node> mNodePool = new ConcurrentHashMap<>();
    private final Key<InputData_T, OutputData_T> mKey;
    /**
     * Raw type: the generic check happens once in connectNodeChain, and processFullInternal casts
     * each hop's data at run time.
     */
    private NodeChain mNextNodeChain;
    /**
     * Null until the first node is added, and again after release or after removing the only node;
     * process throws while it is null.
     */
    private Node.InputPort<InputData_T> mFirstNodeInputPort;
    /**
     * When false, process returns null and processFullInternal hands the input data unchanged to
     * the next chain.
     */
    private boolean mEnabled = true;

    public NodeChain(Key<InputData_T, OutputData_T> key) {
        mKey = key;
    }

    public Key<InputData_T, OutputData_T> getKey() {
        return mKey;
    }

    /**
     * Adds new node at the end of this nodeChain.
     * <p>nodeChain.process(data) operation outputs result after passing through new node.</p>
     *
     * @param newNode               new node to add to nodeChain
     * @param nodeClass             new node's class
     * @param connectPortType       nodeChain's end naming port type.
     *                              PortTypes need to be connected with newNode's inputPort and prevNodeOuputPort.
     * @param <Node_T>              new node class type
     * @param <ConnectionPort_T>    port type to connect nodeChain's end and new node
     * @throws IllegalArgumentException if can't connect new node with this nodeChain
     * @throws InvalidOperationException if can't connect new node with this nodeChain
     */
    public <Node_T extends Node, ConnectionPort_T>
    void addNode(Node_T newNode, Class<?> nodeClass,
                 Node.PortType<ConnectionPort_T> connectPortType) {
        // nodeTag is used for cases where multiple instances of the same node are included in one node chain,
        // and different tags are defined for each instance.
        String nodeTag = null;
        addNode(newNode, nodeClass, nodeTag, connectPortType);
    }

    /**
     * Adds new node at the end of this nodeChain.
     * <p>nodeChain.process(data) operation outputs result after passing through new node.</p>
     *
     * @param newNode               new node to add to nodeChain
     * @param nodeClass             new node's class
     * @param tag                   a tag of node
     * @param connectPortType       nodeChain's end naming port type.
     *                              PortTypes need to be connected with newNode's inputPort and prevNodeOuputPort.
     * @param <Node_T>              new node class type
     * @param <ConnectionPort_T>    port type to connect nodeChain's end and new node
     * @throws IllegalArgumentException if can't connect new node with this nodeChain
     * @throws InvalidOperationException if can't connect new node with this nodeChain
     */
    public synchronized <Node_T extends Node, ConnectionPort_T>
    void addNode(Node_T newNode, Class<?> nodeClass, String tag,
                 Node.PortType<ConnectionPort_T> connectPortType) {
        // Port lookups happen before anything is changed, so a failed add leaves the chain as it
        // was.
        Node.InputPort<ConnectionPort_T> newNodeInputPort = newNode.getInputPort(connectPortType);

        if (newNodeInputPort == null) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "newNode(%s) doesn't have inputPort which corresponds with connectPortType(%s)", newNode, connectPortType));
        }

        // The first node must accept exactly the key's port type, because process feeds data
        // through that port.
        if (mNodeConnectionInfoList.isEmpty()) {
            if (!mKey.getPortType().equals(connectPortType)) {
                throw new IllegalArgumentException(String.format(Locale.UK,
                        "connectPortType(%s) isn't equal with nodeChain inputPortType(%s)", connectPortType, mKey.getPortType()));
            }

            // Unchecked cast; it is sound only because the port type was just checked against the
            // key's port type.
            mFirstNodeInputPort = (Node.InputPort<InputData_T>) newNodeInputPort;
        } else {
            NodeConnectionInfo lastNodeConnectionInfo = mNodeConnectionInfoList.get(mNodeConnectionInfoList.size() - 1);
            // The previous tail must offer an output port of the same type the new node takes as
            // input.
            Node.OutputPort<ConnectionPort_T> lastNodeOutputPort = lastNodeConnectionInfo.getNode().getOutputPort(connectPortType);

            if (lastNodeOutputPort == null) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "lastNode(%s) doesn't have outputPort which corresponds with connectPortType(%s)", lastNodeConnectionInfo.getNode(), connectPortType));
            }

            Node.connectPort(lastNodeOutputPort, newNodeInputPort);
        }

        // Appended only after all checks pass and the ports are connected.
        mNodeConnectionInfoList.add(new NodeConnectionInfo(newNode, connectPortType));

        // An empty or null tag falls back to the simple class name, so two untagged instances of
        // one class collide in the pool.
        tag = (tag != null && !tag.isEmpty()) ? tag : nodeClass.getSimpleName();
        mNodePool.put(tag, newNode);
    }

    /**
     * connects next nodeChain to this nodeChain.
     * and the output data of this nodeChain will be the input data of the next nodeChain.
     * the next nodeChain's inputData class must be equal with this nodeChain's outputData class.
     *
     * @param nextNodeChain the next node chain is to be connected
     * @throws InvalidOperationException       if next nodeChain can't connect to this nodeChain
     */
    public synchronized <NNC_InputData_T, NNC_OutputData_T>
    void connectNodeChain(NodeChain<NNC_InputData_T, NNC_OutputData_T> nextNodeChain) {
        // Only the data classes are compared, not the port types; a later chain whose key has a
        // mismatched port type still connects.
        Class<NNC_InputData_T> inputClass = nextNodeChain.mKey.getInputDataClass();
        Class<OutputData_T> outputClass = mKey.getOutputDataClass();

        // Objects.equals also accepts two null classes, for example when a Key's generic arguments
        // could not be resolved.
        if (!Objects.equals(inputClass, outputClass)) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "connectNodeChain fail - next nodeChain(key id %d) inputClass(%s) doesn't correspond with this nodeChain(key id %d) outputClass(%s)",
                    nextNodeChain.mKey.getId(), inputClass, mKey.getId(), outputClass));
        }

        // Replaces any earlier link; only one next chain is kept.
        mNextNodeChain = nextNodeChain;
    }

    public synchronized void enableNodeChain(boolean enable) {
        mEnabled = enable;
    }

    public NodeChain getNextNodeChain() {
        return mNextNodeChain;
    }

    /**
     * insertNode into nodeChain between preNode and next connected node(outputNode).
     * <p>{@code preNode --> newNode --> nextConnectedNode(outputNode)}</p>
     *
     * @param preNode             previous node for insertion node
     * @param newNode             new node to insert (the input port type of newNode must correspond with outputPort type of preNode)
     * @param newNodeClass        new node class to insert
     * @param connectPortType     port type to connect preNode and newNode
     * @param <Node_T>            new node class type
     * @param <ConnectionPort_T>  port type to connect
     * @throws IllegalArgumentException if preNode doesn't exist in nodeChain or can't connect new node with nodeChain
     */
    public <Node_T extends Node, ConnectionPort_T>
    void insertNode(Node_T preNode, Node_T newNode, Class<? super Node_T> newNodeClass,
                    Node.PortType<ConnectionPort_T> connectPortType) {
        // nodeTag is used for cases where multiple instances of the same node are included in one node chain,
        // and different tags are defined for each instance.
        String nodeTag = null;
        insertNode(preNode, newNode, newNodeClass, nodeTag, connectPortType);
    }

    /**
     * insertNode into nodeChain between preNode and next connected node(outputNode).
     * <p>{@code preNode --> newNode --> nextConnectedNode(outputNode)}</p>
     *
     * @param preNode             previous node for insertion node
     * @param newNode             new node to insert (the input port type of newNode must correspond with outputPort type of preNode)
     * @param newNodeClass        new node class to insert
     * @param tag                 a tag of node
     * @param connectPortType     port type to connect preNode and newNode
     * @param <Node_T>            new node class type
     * @param <ConnectionPort_T>  port type to connect
     * @throws IllegalArgumentException if preNode doesn't exist in nodeChain or can't connect new node with nodeChain
     */
    public synchronized <Node_T extends Node, ConnectionPort_T>
    void insertNode(Node_T preNode, Node_T newNode, Class<? super Node_T> newNodeClass,
                    String tag, Node.PortType<ConnectionPort_T> connectPortType) {

        NodeConnectionInfo preNodeConnectionInfo = null;
        NodeConnectionInfo nextNodeConnectionInfo = null;
        // Finds preNode's entry and the entry right after it in one pass; the loop breaks one step
        // after the match.
        for (NodeConnectionInfo nodeConnectionInfo : mNodeConnectionInfoList) {
            if (preNodeConnectionInfo != null) {
                nextNodeConnectionInfo = nodeConnectionInfo;
                break;
            }

            if (nodeConnectionInfo.getNode().equals(preNode)) {
                preNodeConnectionInfo = nodeConnectionInfo;
            }
        }

        if (preNodeConnectionInfo == null) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "preNode(%s) doesn't exist in nodeList", preNode));
        }

        Node.InputPort<ConnectionPort_T> newNodeInputPort = newNode.getInputPort(connectPortType);

        if (newNodeInputPort == null) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "newNode(%s) doesn't have inputPort which corresponds with connectPortType(%s)", newNode, connectPortType));
        }

        Node.OutputPort<ConnectionPort_T> preNodeOutputPort = preNode.getOutputPort(connectPortType);

        if (preNodeOutputPort == null) {
            throw new IllegalArgumentException(String.format(Locale.UK,
                    "preNode(%s) doesn't have outputPort which corresponds with connectPortType(%s)", preNode, connectPortType));
        }

        // Connecting here replaces preNode's old link to the next node before newNode is linked
        // onward.
        Node.connectPort(preNodeOutputPort, newNodeInputPort);

        // When preNode is the tail, newNode becomes the new tail and gets no outgoing link.
        if (nextNodeConnectionInfo != null) {
            // newNode must produce what the next node already takes, not connectPortType.
            Node.OutputPort<?> newNodeOutputPort = newNode.getOutputPort(nextNodeConnectionInfo.getConnectionPortType());

            if (newNodeOutputPort == null) {
                throw new IllegalArgumentException(String.format(Locale.UK,
                        "newNode(%s) doesn't have outputPort which corresponds with connectPortType(%s)", newNode, nextNodeConnectionInfo.getConnectionPortType()));
            }

            Node.connectPort(newNodeOutputPort, nextNodeConnectionInfo.getNode().getInputPort(nextNodeConnectionInfo.getConnectionPortType()));
        }

        // The port type recorded is the one used to connect preNode to newNode, so later removals
        // look up the right port.
        mNodeConnectionInfoList.add(mNodeConnectionInfoList.indexOf(preNodeConnectionInfo) + 1, new NodeConnectionInfo(newNode, connectPortType));

        tag = (tag != null && !tag.isEmpty()) ? tag : newNodeClass.getSimpleName();
        mNodePool.put(tag, newNode);
    }

    /**
     * removeNode from nodeChain.
     * <p> {@code preNode --> removeNode --> nextConnectedNode(outputNode) }
     * <br><b>note:</b> when removeNode is 1st node, inputPort of {@code nextConnectedNode} be actual 1st inputPort of nodeChain.</p>
     *
     * @param node  node instance to remove from node chain
     */
    public synchronized void removeNode(Node node) {
        NodeConnectionInfo removeNodeConnectionInfo = null;
        NodeConnectionInfo nextNodeConnectionInfo = null;

        for (NodeConnectionInfo nodeConnectionInfo : mNodeConnectionInfoList) {
            if (removeNodeConnectionInfo != null) {
                nextNodeConnectionInfo = nodeConnectionInfo;
                break;
            }

            if (nodeConnectionInfo.getNode().equals(node)) {
                removeNodeConnectionInfo = nodeConnectionInfo;
            }
        }

        // Removing a node that is not in the chain does nothing.
        if (removeNodeConnectionInfo == null) return;

        if (nextNodeConnectionInfo != null) {
            // disconnect next node - remove node
            Node.connectPort(node.getOutputPort(nextNodeConnectionInfo.getConnectionPortType()), null);
        }

        int removeNodeIndex = mNodeConnectionInfoList.indexOf(removeNodeConnectionInfo);
        // indexOf returns 0 here (never -1 since the entry was found), so this branch handles
        // removing the head.
        if (removeNodeIndex < 1) {
            Node.InputPort<InputData_T> nextNodeInputPort = null;
            if (nextNodeConnectionInfo != null) {
                // The new head must accept the key's port type, not its old connection type,
                // because process feeds it through that port.
                nextNodeInputPort = nextNodeConnectionInfo.getNode().getInputPort(mKey.getPortType());
                if (nextNodeInputPort == null) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "nextNode(%s) of removeNode doesn't have inputPort which corresponds with nodeChain inputPortType(%s)",
                            nextNodeConnectionInfo.getNode(), mKey.getPortType()));
                }
            }

            // set first nodeInputPort to nextNodeInputPort
            mFirstNodeInputPort = nextNodeInputPort;
        } else {
            NodeConnectionInfo preNodeConnectionInfo = mNodeConnectionInfoList.get(removeNodeIndex - 1);
            // Looks up preNode's output port by the port type that was used to feed the removed
            // node.
            Node.OutputPort<?> preNodeOutputPort = preNodeConnectionInfo.getNode().getOutputPort(removeNodeConnectionInfo.getConnectionPortType());

            // disconnect prev node - remove node
            Node.connectPort(preNodeOutputPort, null);

            if (nextNodeConnectionInfo != null) {
                // The port from preNode to the next node can differ from the one that fed the
                // removed node, so it is looked up again by the next node's port type.
                Node.OutputPort<?> preNodeOutputPort2 = preNodeConnectionInfo.getNode().getOutputPort(nextNodeConnectionInfo.getConnectionPortType());

                if (preNodeOutputPort2 == null) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "preNode(%s) of removeNode doesn't have outputPort which corresponds with nextNode of removeNode's connectPortType(%s)",
                            preNodeConnectionInfo.getNode(), nextNodeConnectionInfo.getConnectionPortType()));
                }

                Node.connectPort(preNodeOutputPort2, nextNodeConnectionInfo.getNode().getInputPort(nextNodeConnectionInfo.getConnectionPortType()));
            }
        }

        // Done after rewiring, so any exception above leaves the entry in the list.
        mNodeConnectionInfoList.remove(removeNodeConnectionInfo);

        // Removes every pool entry that maps to this node, whatever tag it was stored under.
        mNodePool.values().remove(removeNodeConnectionInfo.getNode());
    }

    /**
     * get node from node pool.
     *
     * @param nodeClass node class type
     * @param <T>       node class type
     * @return node instance which corresponds with the nodeClass
     */
    public <T extends Node> T getNode(Class<T> nodeClass) {
        // tag is used for cases where multiple instances of the same node are included in one node chain,
        // and different tags are defined for each instance.
        String tag = null;
        return getNode(nodeClass, tag);
    }

    /**
     * get node from node pool.
     *
     * @param nodeClass node class type
     * @param tag tag of node
     * @param <T>  node class type
     * @return node instance which corresponds with the nodeClass
     */
    public <T extends Node> T getNode(Class<T> nodeClass, String tag) {
        try {
            tag = (tag != null && !tag.isEmpty()) ? tag : nodeClass.getSimpleName();
            // A missing tag yields null, and so does a node of another class stored under that
            // tag.
            return nodeClass.cast(mNodePool.get(tag));
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Returns a copy, so callers may change it without affecting the chain.
     */
    public synchronized List<Node> getNodeList() {
        List<Node> nodeList = new ArrayList<>();
        for (NodeConnectionInfo nodeConnectionInfo : mNodeConnectionInfoList) {
            nodeList.add(nodeConnectionInfo.getNode());
        }
        return nodeList;
    }

    /**
     * Starts the first node of the nodeChain.
     * <p>A result will only be returned if the last node returns the
     * result.</p>
     *
     * @param data data to start process
     * @return result of last node or null if the last node doesn't  return result
     * @throws InvalidOperationException if the 1st node of nodeChain was released.
     */
    public OutputData_T process(InputData_T data) {
        TraceWrapper.traceBegin(TAG + "-process");
        OutputData_T outputData = process(data, new ExtraBundle());
        TraceWrapper.traceEnd();

        return outputData;
    }

    /**
     * Starts the first node of the nodeChain.
     * <p>A result will only be returned if the last node returns the
     * result.</p>
     *
     * @param data        data to start process
     * @param extraBundle extra bundle
     * @return result of last node or null if the last node doesn't  return result
     * @throws InvalidOperationException if the 1st node of nodeChain was released.
     */
    public synchronized OutputData_T process(InputData_T data, ExtraBundle extraBundle) {
        // A disabled chain returns null here without running any node and without throwing.
        if (!mEnabled) return null;
        if (mFirstNodeInputPort == null) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "any node doesn't exist in nodeChain(key id %d) or released", mKey.getId()));
        }

        try {
            // Node.set runs the whole linked chain synchronously and returns what the last node
            // returns.
            OutputData_T outputData = (OutputData_T) Node.set(mFirstNodeInputPort, data, extraBundle);

            Class<OutputData_T> outputClass = mKey.getOutputDataClass();
            // For a Void output class the result is dropped, so null is returned even when the
            // last node returned data.
            return !outputClass.equals(Void.class) ? outputClass.cast(outputData) : null;
        } catch (ClassCastException e) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "nodeChain(key id %d) process fail", mKey.getId()), e);
        }
    }

    /**
     * Starts the first node of the nodeChain and the next nodeChain(if exists)
     * <p>A result will only be returned if the last nodeChain's last node returns the
     * result.</p>
     *
     * @param returnClazz return class
     * @param data        data to start process
     * @param <Return_T>  return type
     * @return result of last nodeChain's last node or null if last node doesn't  return result
     */
    public <Return_T> Return_T processFull(Class<Return_T> returnClazz, InputData_T data) {
        return processFull(returnClazz, data, new ExtraBundle());
    }

    /**
     * Starts the first node of the nodeChain and the next nodeChain(if exists)
     * <p>A result will only be returned if the last nodeChain's last node returns the
     * result.</p>
     *
     * @param returnClazz return class
     * @param data        data to start process
     * @param extraBundle extra bundle
     * @param <Return_T>  return type
     * @return result of last nodeChain's last node or null if last node doesn't  return result
     */
    public <Return_T> Return_T processFull(Class<Return_T> returnClazz, InputData_T data, ExtraBundle extraBundle) {
        try {
            Object outputData = processFullInternal(data, extraBundle);
            // The check is on the caller's class, not on the key of the last chain.
            return returnClazz.equals(Void.class) ? null : returnClazz.cast(outputData);
        } catch (ClassCastException e) {
            throw new InvalidOperationException(String.format(Locale.UK,
                    "nodeChain(key id %d) processFull fail", mKey.getId()), e);
        }
    }

    /**
     * Internal processFull method
     *
     * @param data        data to start process
     * @param extraBundle extra bundle
     * @throws InvalidOperationException if the 1st node of nodeChain was released
     *                                   or return data class can't be cast to next nodeChain's inputData_T class.
     */
    private Object processFullInternal(InputData_T data, ExtraBundle extraBundle) {
        Object outputData = data;

        NodeChain nextNodeChain = null;

        // Only this chain's run and the read of the next link are locked; the next chain runs
        // after this lock is released, so two chains are never locked together.
        synchronized (this) {
            if (mEnabled) {
                // check inputPort
                if (mFirstNodeInputPort == null) {
                    throw new InvalidOperationException(String.format(Locale.UK,
                            "any node doesn't exist in nodeChain(key id %d) or released", mKey.getId()));
                }

                outputData = Node.set(mFirstNodeInputPort, data, extraBundle);
            }
            nextNodeChain = mNextNodeChain;
        }

        // A null result stops the walk, so later chains never run on null data.
        if (outputData != null && nextNodeChain != null) {
            try {
                // Checks the data against the next chain's input class before handing it over; a
                // mismatch becomes InvalidOperationException.
                Object nextInputData = nextNodeChain.getKey().getInputDataClass().cast(outputData);
                // Recurses, so the depth grows with the number of linked chains.
                outputData = nextNodeChain.processFullInternal(nextInputData, extraBundle);
            } catch (ClassCastException e) {
                throw new InvalidOperationException(String.format(Locale.UK,
                        "nodeChain(key id %d) processFullInternal fail", nextNodeChain.mKey.getId()), e);
            }
        }

        return outputData;
    }

    /**
     * Activates or deactivates Node.
     *
     * @param activate status to activate
     */
    public synchronized void setActivate(boolean activate) {
        for (NodeConnectionInfo nodeConnectionInfo : mNodeConnectionInfoList) {
            nodeConnectionInfo.getNode().setActivate(activate);
        }
    }

    public synchronized boolean isInitialized() {
        for (NodeConnectionInfo nodeConnectionInfo : mNodeConnectionInfoList) {
            if (!nodeConnectionInfo.getNode().isInitialized())  return false;
        }
        return true;
    }

    /**
     * Initializes all nodes of node chain.
     *
     * @param activate status to activate
     */
    public void initialize(boolean activate) {
        initialize(activate, false);
    }

    /**
     * Initializes all nodes of node chain.
     *
     * @param activate  status to activate
     * @param asyncInit status to init asynchronously
     */
    public synchronized void initialize(boolean activate, boolean asyncInit) {
        for (NodeConnectionInfo nodeConnectionInfo : mNodeConnectionInfoList) {
            nodeConnectionInfo.getNode().initialize(activate, asyncInit);
        }
    }

    /**
     * Releases all nodes and node connection information.
     */
    public synchronized void release() {
        // Cleared first so process fails fast even if a node release throws.
        mFirstNodeInputPort = null;

        for (NodeConnectionInfo nodeConnectionInfo : mNodeConnectionInfoList) {
            nodeConnectionInfo.getNode().release();
        }

        mNodeConnectionInfoList.clear();
        mNodePool.clear();
    }

    public static abstract class Key<InputData_T, OutputData_T> {
        private final int mId;
        private final Node.PortType<InputData_T> mPortType;
        private final Class<InputData_T> mInputDataClass;
        private final Class<OutputData_T> mOutputDataClass;

        @SuppressWarnings("unchecked")
        public Key(int id, Node.PortType<InputData_T> portType) {
            mId = id;
            mPortType = portType;
            // The data classes come from the generic arguments of the concrete subclass, so a Key
            // must be created through a subclass that binds both type arguments.
            mInputDataClass = (Class<InputData_T>) ReflectionUtils.getGenericSuperParameterClass(getClass(), 0);
            mOutputDataClass = (Class<OutputData_T>) ReflectionUtils.getGenericSuperParameterClass(getClass(), 1);
        }

        public int getId() {
            return mId;
        }

        public Node.PortType<InputData_T> getPortType() {
            return mPortType;
        }

        public Class<InputData_T> getInputDataClass() {
            return mInputDataClass;
        }

        public Class<OutputData_T> getOutputDataClass() {
            return mOutputDataClass;
        }
    }

    private static class NodeConnectionInfo {
        private final Node mNode;
        private final Node.PortType mConnectionPortType;

        public NodeConnectionInfo(Node node, Node.PortType connectionPortType) {
            mNode = node;
            mConnectionPortType = connectionPortType;
        }

        public Node getNode() {
            return mNode;
        }

        public Node.PortType getConnectionPortType() {
            return mConnectionPortType;
        }
    }
}
