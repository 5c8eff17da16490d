package com.prinelio.sipstack;

/**
 * Every call after Open takes the IRtp that Open returned and reports its outcome as a boolean.
 */
public interface IRtpFactory {
    /**
     * The local port is passed as an int array, not a plain int.
     */
    IRtp Open(int[] iLocalPort);
    boolean Close(IRtp oRtp);

    boolean StartSend(IRtp oRtp, String sRemoteIp, int iRemotePort, int iLocalPort);
    /**
     * Takes the same remote address and local port parameters as StartSend.
     */
    boolean SetRemoteIP(IRtp oRtp, String sRemoteIp, int iRemotePort, int iLocalPort);
    boolean StopSend(IRtp oRtp);

    boolean StartPlayout(IRtp oRtp);
    boolean StopPlayout(IRtp oRtp);

    boolean SendDtmf(IRtp oRtp, String sDtmf, boolean bSipInfo);
    boolean SetVADStatus(IRtp irtp, boolean bEnable, int iMode, boolean makeManualAs07);
    boolean SetConferenceStatus(IRtp irtp, boolean eConference, boolean bEnable, boolean noiseSuppress);
    boolean EnableSRTPSend(IRtp irtp, String aryPsk);
    boolean DisalbeSRTPSend(IRtp irtp);
    boolean EnableSRTPReceive(IRtp irtp, String aryPsk);
    boolean DisalbeSRTPReceive(IRtp irtp);
    boolean EnableARIASend(IRtp irtp, String aryPsk);
    boolean EnableARIAReceive(IRtp irtp, String aryPsk);
}
