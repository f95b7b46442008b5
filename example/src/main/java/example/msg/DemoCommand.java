/*
 * Holds the state that the example's request and response share, and routes the library's
 * serialize and deserialize hooks to the UTF-8 text conversion. DemoEncoder calls encodeContent
 * before it writes a command, and DemoDecoder fills content from the wire. A reader calls
 * decodeContent to get the text back. The protocol code and the total length both come from
 * DemoEncoder's constants, so the magic byte and the header size are defined in one place.
 */
package example.msg;

import com.alipay.remoting.CommandCode;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.ProtocolCode;
import com.alipay.remoting.exception.DeserializationException;
import com.alipay.remoting.exception.SerializationException;
import com.alipay.remoting.msg.Command;

import java.nio.charset.StandardCharsets;

/**
 * What the example's request and response share: an id, a command code and a text that travels
 * as UTF-8 bytes. encodeContent turns the text into bytes, decodeContent the bytes into text.
 */
public abstract class DemoCommand implements Command {

    private static final long serialVersionUID = 1L;

    private int               id;
    private CommandCode       cmdCode;
    private String            text;
    private byte[]            content;

    protected DemoCommand(int id, CommandCode cmdCode, String text) {
        this.id = id;
        this.cmdCode = cmdCode;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    @Override
    public void encodeContent() {
        // A null text leaves content as it is, so a decoded command that is written again keeps
        // its bytes.
        if (text != null) {
            content = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    @Override
    public void decodeContent() {
        // A command built locally has no content yet, so it keeps its own text.
        if (content != null) {
            text = new String(content, StandardCharsets.UTF_8);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public CommandCode getCmdCode() {
        return cmdCode;
    }

    public ProtocolCode getProtocolCode() {
        return ProtocolCode.fromBytes(DemoEncoder.MAGIC);
    }

    public InvokeContext getInvokeContext() {
        return null;
    }

    /**
     * For example, 5 bytes of content give 13 + 5 = 18. Before encodeContent runs, content can
     * still be null, and then only the header counts.
     */
    public int getTotalLength() {
        return DemoEncoder.HEADER_LENGTH + (content == null ? 0 : content.length);
    }

    /**
     * Both hooks ignore the context, so serialize does the same as encodeContent, and deserialize
     * the same as decodeContent.
     */
    public void serialize() throws SerializationException {
        serializeContent(null);
    }

    public void deserialize() throws DeserializationException {
        deserializeContent(null);
    }

    public void serializeContent(InvokeContext invokeContext) {
        encodeContent();
    }

    public void deserializeContent(InvokeContext invokeContext) {
        decodeContent();
    }
}
