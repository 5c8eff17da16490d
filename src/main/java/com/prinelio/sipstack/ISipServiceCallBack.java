/*
 * Reports short-message send results and arrivals, plus notify events whose handler returns a
 * boolean.
 */
package com.prinelio.sipstack;

public interface ISipServiceCallBack {
    void SentSms(final int iStatusCode, int iMessageId, String sCallId);
    void RecvSms(final String sCallerId, String sDisplayName, String sMessage);
    boolean RecvNotify(final String sEvent, String sStatus, String sDetail, String sForwardTo);
}
