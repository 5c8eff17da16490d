package com.prinelio.sipstack;

public interface ISipServiceCallBack {
    void SentSms(final int iStatusCode, int iMessageId, String sPhrase);
    void RecvSms(final String sFromUri, String sToUri, String sMessage);
    /**
     * Unlike RecvSms, RecvNotify returns a boolean to the caller.
     */
    boolean RecvNotify(final String sFromUri, String sToUri, String sBody, String sEvent);
}
