/*
 * Checked exception carrying the differing action types of a PushMessage and the PushMessageSet it
 * was compared with.
 */
package com.talrifen.xpush.fw.service.provider;

public class DifferentActionTypeException extends Exception {
    private static final long serialVersionUID = 1L;
    private String messageActionType;
    private String messageSetActionType;

    public DifferentActionTypeException(String messageActionType, String messageSetActionType) {
        this.messageActionType = messageActionType;
        this.messageSetActionType = messageSetActionType;
    }

    /**
     * Builds the text on each call from a fixed sentence and a newline. For example, types A and B
     * end with "PushMessage.actionType=A, PushMessageSet.actionType=B", and a null type prints as
     * "null".
     */
    public String getMessage() {
        String message = "PushMessage has different action type with PushMessageSet";
        return String.format("%s \nPushMessage.actionType=%s, PushMessageSet.actionType=%s", message, messageActionType,
                messageSetActionType);
    }
}
