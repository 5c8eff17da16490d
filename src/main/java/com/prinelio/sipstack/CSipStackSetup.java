/*
 * Holds the settings of one SIP client, from the server address and credentials to RTP ports and
 * timers; Check fills gaps and repairs ranges before use. Several fields are also written at run
 * time: CSipRegisterManager changes m_iRegisterTimeout, m_iRegisterPeriod, m_iSipPingPeriod, the
 * local address and port, and m_clsServerInfo.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipServerInfo;
import com.prinelio.sipparser.ESipProtocol;

public class CSipStackSetup 
{
    public String m_strLocalIp; 
    public int m_iLocalUdpPort = 0;
    public int m_iLocalTcpPort = 5060;
    public int m_iLocalTlsPort = 5061;
    public String m_strSipServerIp; 
    public int m_iSipServerPort = 5060;
    public String m_strSipDomain; 
    public String m_strSmsDomain; 
    public String m_strDisplayName; 
    public String m_strUserId; 
    public String m_strAuthUserId; 
    public String m_strSmsId; 
    public String m_strUserPassWord; 
    /**
     * Seconds between REGISTER refreshes in CSipStackThread. A 200 replaces it with half the
     * granted expiry, and 0 stops refreshes.
     */
    public int m_iRegisterTimeout = 300;
    /**
     * Sleep between passes of the stack thread loop, which bounds how precisely its timers fire.
     */
    public int m_iSipStackExecuteMiliSecond = 100;
    public boolean m_bReWriteContact = true;
    public ESipProtocol m_eProtocol = ESipProtocol.E_UDP;
    /**
     * Seconds between CRLF keepalives; 0 turns them off. A 200 showing the server saw the local
     * address unchanged sets it to 0.
     */
    public int m_iSipPingPeriod = 0;
    public String m_strTLSMode = "AES";
    public boolean m_bUseSrtp = false;
    public String m_strSRTPMode = "AES";
    public String m_strUserAgent = null;
    public int m_iConnectionTimeout = 2000;
    public String m_strCharSet = null;
    public String m_strSMSCharSet = null;
    public int m_iRtpStartPort = 4000;
    public int m_iRtpEndPort = 4100;
    public int[] m_arrAudioCodec = null;
    public EDtmfType m_eDtmfType = EDtmfType.E_IN_BAND;    
    /**
     * Seconds; drives both the call forwarding and the do-not-disturb subscribe timers.
     */
    public int m_iCallForwardSubscribePeriod = 0;
    public String m_strCallForwardingType = null;
    public String m_strCallForwardingUserId = null;
    public boolean m_bCallForwarding = false;
    public boolean m_bDoNotDisturb = false;

    /**
     * Expires value put into each REGISTER; Logout sets it to 0.
     */
    int m_iRegisterPeriod = 300;
    /**
     * Port written into Via and Contact; ReWriteContact may replace it with the rport the server
     * saw.
     */
    int m_iLocalSipPort = 0;
    public String m_strStatusInfo = null;
    public CSipServerInfo m_clsServerInfo = null;
    /**
     * Returns false only when no server address is set. The defaults cascade in order, so an empty
     * SMS domain becomes the server address when the SIP domain is also empty.
     */
    public boolean Check()
    {
        if (m_strSipServerIp == null || m_strSipServerIp.length() == 0)
            return false;
        if (m_strSipDomain == null || m_strSipDomain.length() == 0)
            m_strSipDomain = m_strSipServerIp;
        if (m_strSmsDomain == null || m_strSmsDomain.length() == 0)
            m_strSmsDomain = m_strSipDomain;
        if (m_strAuthUserId == null || m_strAuthUserId.length() == 0)
            m_strAuthUserId = m_strUserId;
        if (m_strSmsId == null || m_strSmsId.length() == 0)
            m_strSmsId = m_strUserId;
        if (m_strUserAgent != null)
            CSipStackDefine.m_strUserAgent = m_strUserAgent;
        // Example of the RTP range repair: start 5000 with end 3000 gives end 6000, and start
        // equal to end at 4000 gives end 4004.
        if (m_iRtpStartPort <= 0 || m_iRtpStartPort > 65535)
            m_iRtpStartPort = 4000;
        if (m_iRtpEndPort <= 0 || m_iRtpEndPort > 65535)
            m_iRtpEndPort = m_iRtpStartPort + 1000;
        if (m_iRtpStartPort > m_iRtpEndPort)
            m_iRtpEndPort = m_iRtpStartPort + 1000;
        else if (m_iRtpStartPort == m_iRtpEndPort)
            m_iRtpEndPort = m_iRtpStartPort + 4;
        return true;
    }
}
