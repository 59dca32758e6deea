/*
 * Holds a window log message response: the message text, plus its severity as a raw int that
 * getMessageType lazily turns into a MessageType and caches. The constructor tags the response
 * with MethodType.LOG_MESSAGE.
 */
package com.zennotor.igneous.jdt.model;

import com.zennotor.igneous.jdt.response.MethodType;

import zallevia.ResponseMethod;

public class LogMessageMethod extends ResponseMethod {

    public String message;
    public MessageType messageType;

    public int type;

    public LogMessageMethod() {
        super(MethodType.LOG_MESSAGE);
    }

    public MessageType getMessageType() {
        // An unknown type code yields null, which is never cached, so the lookup runs again on
        // each call.
        return messageType != null ? messageType : (messageType = MessageType.resolveMessageType(type));
    }

    @Override
    public String toString() {
        return "LogMessageMethod{" +
                "message='" + message + '\'' +
                ", type=" + getMessageType() +
                '}';
    }

    public enum MessageType {
        ERROR(1),
        WARNING(2),
        INFO(3),
        LOG(4);

        private final int type;

        MessageType(int kind) {
            this.type = kind;
        }

        /**
         * Codes 1 to 4 map to ERROR, WARNING, INFO and LOG, found by a linear search; any other
         * code returns null.
         */
        public static MessageType resolveMessageType(int type) {
            for (MessageType e : values()) {
                if (e.type == type) {
                    return e;
                }
            }
            return null;
        }
    }


}
