/*
 * Declares a log tag constant and a static LogBase instance reference.
 */
package com.solnotro.flirtogram;

public class LogBase {
    static final String TAG = "####### LogBase";
    static LogBase instance;

}
