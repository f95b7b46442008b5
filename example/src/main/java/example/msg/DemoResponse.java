/*
 * Carries a status alongside the request's id and text, always under the RESPONSE command code.
 */
package example.msg;

import com.alipay.remoting.msg.ResponseCommand;

/**
 * A response of the example: the request's id, a status and a text.
 */
public class DemoResponse extends DemoCommand implements ResponseCommand {

    private static final long serialVersionUID = 1L;

    /**
     * The order of the constants matters, because the encoder sends the ordinal and the decoder
     * indexes values() with it; reordering or inserting a constant changes what goes over the
     * wire.
     */
    public enum Status {
        SUCCESS, COMM_ERROR, SERVER_BUSY, TIMEOUT, SEND_FAILED, CONNECTION_CLOSED, NO_CONNECTION
    }

    private final Status status;

    public DemoResponse(int id, Status status, String text) {
        super(id, DemoCommandCode.RESPONSE, text);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // The tests compare against this form, for example "SUCCESS server got: a".
        return status + " " + getText();
    }
}
