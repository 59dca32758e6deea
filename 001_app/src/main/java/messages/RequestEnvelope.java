package messages;

/**
 * Method and params of an outgoing message; the sender adds the version and the id.
 */
public class RequestEnvelope {

    public String method;
    public Object params;

    public RequestEnvelope(String method, Object params) {
        this.method = method;
        this.params = params;
    }
}
