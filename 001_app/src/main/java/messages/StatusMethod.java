/*
 * Carries a language status notification from the server as its type and message strings. isReady
 * reports true only when the type and the message match the started and ready strings.
 */
package messages;

import app.support.StringResources;

import com.zennotor.igneous.jdt.response.MethodType;

import zallevia.ResponseMethod;

/**
 * The params of a language status notification.
 */
public class StatusMethod extends ResponseMethod {

    public String type;
    public String message;

    public StatusMethod() {
        super(MethodType.STATUS);
    }

    public boolean isReady() {
        return StringResources.jdtStarted.equals(type) && StringResources.jdtReady.equals(message);
    }
}
