package com.samsung.android.camera.core2;

import java.util.Locale;
import java.util.Objects;

/**
 * Named maker private command, identified by a name and an {@link ID}.
 */
public final class MakerPrivateCommand {
    private final String mCommandName;
    private final ID mCommandID;

    /**
     * Maker private command objects are declared here.
     */
    public static final MakerPrivateCommand REQUEST_SLOWMOTION_EVENT_RESULT = new MakerPrivateCommand("request_slowmotion_event_result", ID.REQUEST_SLOWMOTION_EVENT_RESULT);

    /**
     * The constructor is private, so the only instances are the constants declared in this class.
     */
    private MakerPrivateCommand(String commandName, ID commandID) {
        mCommandName = commandName;
        mCommandID = commandID;
    }

    /**
     * Command IDs, returned by {@link MakerPrivateCommand#getID()}.
     */
    public enum ID {
        REQUEST_SLOWMOTION_EVENT_RESULT
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance matches at once; otherwise another command matches only when both its
        // name and its ID are equal. A null argument fails the instanceof test and returns false.
        return super.equals(obj) || obj instanceof MakerPrivateCommand
                && Objects.equals(((MakerPrivateCommand) obj).mCommandName, this.mCommandName)
                && Objects.equals(((MakerPrivateCommand) obj).mCommandID, this.mCommandID);
    }

    /**
     * @return command ID
     */
    public ID getID() {
        return mCommandID;
    }

    public String getName() {
        return mCommandName;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        // The request_slowmotion_event_result command prints as
        // "MakerPrivateCommand(request_slowmotion_event_result)".
        return String.format(Locale.UK, "%s(%s)", this.getClass().getSimpleName(), mCommandName);
    }
}
