/*
 * Holds one shared string constant, androidRegID, readable across the app.
 */
package com.solnotro.flirtogram;

public class Consts {
    public static final String androidRegID = "YOUR_SENDER_ID";
}
