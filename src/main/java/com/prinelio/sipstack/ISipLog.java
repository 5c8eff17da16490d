/*
 * Receives sent, received and debug log lines as plain strings.
 */
package com.prinelio.sipstack;

public interface ISipLog {
    void SendLog(String sLog);
    void RecvLog(String sLog);
    void DebugLog(String sLog);
}
