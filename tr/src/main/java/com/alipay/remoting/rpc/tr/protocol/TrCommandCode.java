package com.alipay.remoting.rpc.tr.protocol;

import com.alipay.remoting.CommandCode;

/**
 * Command codes definition for Tr commands.<br>
 * 
 */
public enum TrCommandCode implements CommandCode {
    /** for tr request **/
    TR_REQUEST(
                    (short) 13),
    /** for tr response **/
    TR_RESPONSE(
                    (short) 14);

    private short value;

    /**
     * construct a cmd type with a short value
     * @param value
     */
    private TrCommandCode(short value) {
        this.value = value;
    }

    /**
     * get the value of command type
     * @return short value of
     */
    @Override
    public short value() {
        return this.value;
    }

    /**
     * get tr command type from a value
     * @param value the short value of command type
     * @return the cmdType of this value
     */
    public static TrCommandCode valueOf(short value) {
        switch (value) {
            case 13:
                return TR_REQUEST;
            case 14:
                return TR_RESPONSE;
            default:
                throw new IllegalArgumentException("Unknown Tr Rpc command code value: " + value);
        }
    }
}
