package com.alipay.remoting.rpc;

import com.alipay.remoting.RemotingAddressParser;
import com.alipay.remoting.Url;

/**
 * Stand-in for the host's address parser: ip:port, with an optional query whose protocol property
 * sets the url's protocol code, for example 127.0.0.1:12200?protocol=13&serializeProtocol=1 (the
 * other properties stay in the origin url for who reads them).
 */
public class QueryAddressParser implements RemotingAddressParser {

    @Override
    public Url parse(String url) {
        int query = url.indexOf('?');
        String address = query < 0 ? url : url.substring(0, query);
        int colon = address.lastIndexOf(':');
        Url parsed = new Url(url, address.substring(0, colon), Integer.parseInt(address
            .substring(colon + 1)));
        if (query >= 0) {
            for (String property : url.substring(query + 1).split("&")) {
                if (property.startsWith("protocol=")) {
                    parsed.setProtocol(Byte.parseByte(property.substring("protocol=".length())));
                }
            }
        }
        return parsed;
    }
}
