/*
 * Holds one shared string constant naming the default group.
 */
package com.alipay.remoting.msg;

public class Constants {
    public static final String DEFAULT_GROUP = "Bolt_Default_Group_Name";
}
