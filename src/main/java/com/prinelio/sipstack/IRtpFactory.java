/*
 * Declares the operations a media backend supplies for RTP sessions. Open yields an IRtp handle,
 * and all other methods take that handle back to close it, start or stop sending and playout,
 * change the remote address, send DTMF, set voice activity or conference options, or turn SRTP or
 * ARIA keying on or off. Every method except Open returns a boolean.
 */
package com.prinelio.sipstack;

public interface IRtpFactory {
    IRtp Open(int[] iLocalPort);
    boolean Close(IRtp oRtp);

    boolean StartSend(IRtp oRtp, String sRemoteIp, int iRemotePort, int iLocalPort);
    boolean SetRemoteIP(IRtp oRtp, String sRemoteIp, int iRemotePort, int iLocalPort);
    boolean StopSend(IRtp oRtp);

    boolean StartPlayout(IRtp oRtp);
    boolean StopPlayout(IRtp oRtp);

    boolean SendDtmf(IRtp oRtp, String sDtmf, boolean bSipInfo);
    boolean SetVADStatus(IRtp oRtp, boolean bEnable, int iMode, boolean bDisableDTX);
    boolean SetConferenceStatus(IRtp oRtp, boolean bEnable, boolean bIncludeCSRCs, boolean bIncludeVoiceLevel);
    boolean EnableSRTPSend(IRtp oRtp, String sKey);
    boolean DisalbeSRTPSend(IRtp oRtp);
    boolean EnableSRTPReceive(IRtp oRtp, String sKey);
    boolean DisalbeSRTPReceive(IRtp oRtp);
    boolean EnableARIASend(IRtp oRtp, String sKey);
    boolean EnableARIAReceive(IRtp oRtp, String sKey);
}
