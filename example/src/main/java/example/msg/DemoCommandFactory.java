/*
 * Builds DemoResponse objects both for a processor's normal answer and for each failure the
 * library reports, and each failure maps to its own status. Failures that are tied to a request, a
 * communication error or a busy server, keep that request's id so the answer can be matched to it.
 * Failures raised without a request use id 0.
 */
package example.msg;

import com.alipay.remoting.RemotingCommand;
import com.alipay.remoting.msg.MsgCommandFactory;

import java.net.InetSocketAddress;

/**
 * Makes the example's responses, the answers of its processors and the ones the library makes up.
 */
public class DemoCommandFactory implements MsgCommandFactory {

    public DemoResponse createResponse(RemotingCommand request, String text) {
        return new DemoResponse(request.getId(), DemoResponse.Status.SUCCESS, text);
    }

    /**
     * The unchecked cast lets one helper serve every generic factory method; if a caller asks for
     * a type other than DemoResponse, the ClassCastException surfaces where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <T extends RemotingCommand> T response(int id, DemoResponse.Status status, String text) {
        return (T) new DemoResponse(id, status, text);
    }

    @Override
    public <T extends RemotingCommand> T createTimeoutResponse(InetSocketAddress address) {
        return response(0, DemoResponse.Status.TIMEOUT, "No answer from " + address);
    }

    @Override
    public <T extends RemotingCommand> T createSendFailedResponse(InetSocketAddress address,
                                                                  Throwable throwable) {
        // The throwable's toString goes into the text, which gives its class and its message.
        return response(0, DemoResponse.Status.SEND_FAILED, "Send to " + address + " failed: "
                                                            + throwable);
    }

    @Override
    public <T extends RemotingCommand> T createConnectionClosedResponse(InetSocketAddress address,
                                                                        String message) {
        // The message is used as given, so a null message gives a null text, and the encoder then
        // sends empty content.
        return response(0, DemoResponse.Status.CONNECTION_CLOSED, message);
    }

    @Override
    public <T extends RemotingCommand> T createNoConnectionResponse() {
        return response(0, DemoResponse.Status.NO_CONNECTION, "No connection in the group");
    }

    @Override
    public <T extends RemotingCommand> T createCommErrorResponse(RemotingCommand request,
                                                                 InetSocketAddress remoteAddress,
                                                                 String errorMessage) {
        return response(request.getId(), DemoResponse.Status.COMM_ERROR, errorMessage);
    }

    @Override
    public <T extends RemotingCommand> T createThreadPoolBusyResponse(RemotingCommand request) {
        return response(request.getId(), DemoResponse.Status.SERVER_BUSY, "Server busy");
    }
}
