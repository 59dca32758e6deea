package protocol;

import com.zennotor.igneous.jdt.response.MethodType;

import zallevia.ResponseMethod;

/**
 * A reply that carries an error instead of a result.
 */
public class ErrorResponse extends ResponseMethod {

    public ResponseError error;

    public ErrorResponse() {
        super(MethodType.UNKNOWN);
    }

    public static class ResponseError {
        public int code;
        public String message;
    }
}
