package example.msg;

import com.alipay.remoting.CommandCode;

/**
 * The command codes of the example: processors are registered by their value.
 */
public class DemoCommandCode implements CommandCode {

    public static final DemoCommandCode ECHO     = new DemoCommandCode((short) 1);
    public static final DemoCommandCode RESPONSE = new DemoCommandCode((short) 2);

    private final short                 value;

    public DemoCommandCode(short value) {
        this.value = value;
    }

    @Override
    public short value() {
        return value;
    }
}
