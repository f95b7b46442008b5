/*
 * Splits an address at its last colon into host and port, and keeps the whole string as the Url's
 * original text.
 */
package example.msg;

import com.alipay.remoting.RemotingAddressParser;
import com.alipay.remoting.Url;

/**
 * Parses ip:port.
 */
public class DemoAddressParser implements RemotingAddressParser {

    @Override
    public Url parse(String url) {
        int colon = url.lastIndexOf(':');
        return new Url(url, url.substring(0, colon), Integer.parseInt(url.substring(colon + 1)));
    }
}
