package com.alipay.remoting;

/**
 * Stand-in for the remoting framework's address parser: turns an address string into a Url.
 */
public interface RemotingAddressParser {

    Url parse(String url);
}
