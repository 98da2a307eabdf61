/*
 * Holds the result of one server reply, which the provider fills and returns to the caller: raw
 * header and body bytes, action code, result code, success flag, session and project ids, error
 * text and any per-topic response messages. All setters except setProjectID are package-private,
 * so only code in this package fills a response, and callers read it through the public getters.
 * The message list is created on first use, so the getters work even when a reply carried no
 * messages.
 */
package com.talrifen.xpush.api;

import com.talrifen.xpush.fw.service.provider.ResponsePushMessage;

import java.util.ArrayList;

public class PushResponse {
    private byte[] header;
    private byte[] body;
    private String projectID;

    private String action;
    private String message;
    private String sessionId;
    private String errorCode;

    private boolean isSucceed;
    private ArrayList<ResponsePushMessage> messageList;

    @Override
    public String toString() {
        // Leaves out the raw bytes, the project id and the response messages.
        return "PushResponse [action=" + action + ", message=" + message + ", sessionId=" + sessionId + ", errorCode="
                + errorCode + ", isSucceed=" + isSucceed + "]";
    }

    public byte[] getHeader() {
        return header;
    }

    void setHeader(byte[] header) {
        this.header = header;
    }

    public byte[] getBody() {
        return body;
    }

    void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Throws NullPointerException if no body has been set.
     */
    public int getBodysize() {
        return body.length;
    }

    public String getAction() {
        return action;
    }

    void setAction(String action) {
        this.action = action;
    }

    public String getMessage() {
        return message;
    }

    void setMessage(String message) {
        this.message = message;
    }

    public boolean isSucceed() {
        return isSucceed;
    }

    void setSucceed(boolean isSucceed) {
        this.isSucceed = isSucceed;
    }

    public String getSessionId() {
        return sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    void setErrorCode(String errorcode) {
        this.errorCode = errorcode;
    }

    public String getProjectID() {
        return projectID;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }

    void addMessage(ResponsePushMessage pushMessage) {
        getMessageList().add(pushMessage);
    }

    /**
     * Creates the list on first access, so a response without messages reports an empty list
     * rather than null.
     */
    private ArrayList<ResponsePushMessage> getMessageList() {
        if (messageList == null) {
            messageList = new ArrayList<ResponsePushMessage>();
        }
        return messageList;
    }

    /**
     * Returns a new array of the current messages; changing the array does not change the
     * response.
     */
    public ResponsePushMessage[] getMessages() {
        ArrayList<ResponsePushMessage> messageList = getMessageList();
        return messageList.toArray(new ResponsePushMessage[messageList.size()]);
    }

    /**
     * Returns the first message only; when the reply carried none, as after an NG result, get(0)
     * throws IndexOutOfBoundsException.
     */
    public ResponsePushMessage getResponseMessage() {
        ArrayList<ResponsePushMessage> messageList = getMessageList();
        return messageList.get(0);
    }
}
