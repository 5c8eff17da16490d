/*
 * Acts as a SIP server on a loopback UDP socket and as the application behind the stack. Tests
 * tune m_clsSetup, then call Start or Login. The stack sends to this socket; Recv and RecvNothing
 * read from it, while Request and Answer write back to the stack's local port. Every callback and
 * most media engine calls append a text line to m_clsEventList, which Expect consumes in order.
 * Log lines go to a separate list. m_bRecvNotify and m_bRtpFactory let a test change what the
 * stack gets back.
 */
package com.prinelio.sipstack;

import static org.junit.Assert.*;

import com.prinelio.sdpparser.CSdp;
import com.prinelio.sipparser.CSipMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the SIP server on a loopback socket, and the application: it records every callback, log
 * line and media engine call that the stack makes.
 */
class CSipTestPeer implements ISipRegisterCallBack, ISipDialogCallBack, ISipServiceCallBack, ISipLog, IRtpFactory
{
    /**
     * Bound to a free loopback port, which becomes the stack's server address.
     */
    DatagramSocket m_clsSocket;
    CSipStackSetup m_clsSetup = new CSipStackSetup();
    CSipStack m_clsSipStack;
    /**
     * Filled by the callbacks below and drained by Expect; being a blocking queue, it lets Expect
     * wait up to 5 s for an event.
     */
    LinkedBlockingQueue<String> m_clsEventList = new LinkedBlockingQueue<String>();
    Vector<String> m_clsLogList = new Vector<String>();
    /**
     * Returned by RecvNotify; false tells the stack the application refused the event.
     */
    boolean m_bRecvNotify = true;
    /**
     * Read by Login; false starts the stack without a media engine.
     */
    boolean m_bRtpFactory = true;
    static final String m_strSdpType = "Content-Type: application/sdp\r\n";

    /**
     * Port 0 lets the system pick a free port, which is then given to the stack as its server
     * port. The 5 s timeout makes Recv fail with SocketTimeoutException instead of hanging when
     * the stack sends nothing.
     */
    CSipTestPeer() throws Exception
    {
        m_clsSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        m_clsSocket.setSoTimeout(5000);
        m_clsSetup.m_strSipServerIp = "127.0.0.1";
        m_clsSetup.m_iSipServerPort = m_clsSocket.getLocalPort();
        m_clsSetup.m_strLocalIp = "127.0.0.1";
        m_clsSetup.m_strUserId = "1001";
        m_clsSetup.m_strUserPassWord = "secret";
        m_clsSetup.m_iSipStackExecuteMiliSecond = 10;
        m_clsSetup.m_iConnectionTimeout = 300;
        m_clsSetup.m_strSMSCharSet = "UTF-8";
    }

    /**
     * Callbacks, log and RTP factory are attached before Start, so whatever the stack reports from
     * then on reaches this peer. The test fails if Start returns false.
     */
    CSipStack Start(boolean bRtpFactory)
    {
        m_clsSipStack = new CSipStack(m_clsSetup);
        m_clsSipStack.m_clsSipLog = this;
        m_clsSipStack.m_clsRtpFactory = bRtpFactory ? this : null;
        m_clsSipStack.m_clsRegisterManager.SetCallBack(this);
        m_clsSipStack.m_clsDialogManager.SetCallBack(this);
        m_clsSipStack.m_clsServiceManager.SetCallBack(this);
        assertTrue(m_clsSipStack.Start());
        return m_clsSipStack;
    }

    /**
     * Starts the stack and answers its REGISTER with 200.
     */
    CSipStack Login() throws Exception
    {
        Start(m_bRtpFactory);
        // The REGISTER is answered with an Expires of 3600, and the peer then waits for the
        // matching RegisterSuccess.
        Answer(Recv("REGISTER"), 200, "Expires: 3600\r\n", null);
        Expect("RegisterSuccess true 200");
        return m_clsSipStack;
    }

    void Close()
    {
        // If a test fails before Start, the stack is still null, and only the socket is closed.
        if (m_clsSipStack != null)
            m_clsSipStack.Stop();
        m_clsSocket.close();
    }

    String RecvText() throws Exception
    {
        // A 65536-byte buffer holds any UDP datagram, so no message is cut short.
        DatagramPacket clsPacket = new DatagramPacket(new byte[65536], 65536);
        m_clsSocket.receive(clsPacket);
        return new String(clsPacket.getData(), 0, clsPacket.getLength(), StandardCharsets.UTF_8);
    }

    /**
     * The next message the stack sends whose method (a request's, or a response's CSeq method)
     * is strMethod; keep-alives and other messages are passed over.
     */
    CSipMessage Recv(String strMethod) throws Exception
    {
        while (true)
        {
            CSipMessage clsMessage = new CSipMessage();
            // Datagrams that Parse rejects with -1 are skipped. The loop ends on a match or when
            // the socket timeout throws.
            if (clsMessage.Parse(RecvText()) != -1 && clsMessage.IsMethod(strMethod))
                return clsMessage;
        }
    }

    boolean RecvNothing(int iTimeout) throws Exception
    {
        // Shortens the timeout for this wait alone. Any datagram, keep-alives included, makes the
        // result false.
        m_clsSocket.setSoTimeout(iTimeout);
        try
        {
            RecvText();
            return false;
        }
        catch (SocketTimeoutException e)
        {
            return true;
        }
        finally
        {
            // Restores the 5 s default so later Recv calls wait as before.
            m_clsSocket.setSoTimeout(5000);
        }
    }

    void Send(String strText) throws Exception
    {
        byte[] arrData = strText.getBytes(StandardCharsets.UTF_8);
        // m_iLocalSipPort is read at each send, so the datagram goes to whatever port the stack's
        // setup holds at that moment.
        m_clsSocket.send(new DatagramPacket(arrData, arrData.length, InetAddress.getByName("127.0.0.1"), m_clsSetup.m_iLocalSipPort));
    }

    /**
     * Answers a request the stack sent, with extra header lines and a body.
     */
    void Answer(CSipMessage clsRequest, int iStatusCode, String strHeaders, String strBody) throws Exception
    {
        // Builds the response from the request with CreateResponse, passing "peer" as its second
        // argument.
        String strText = clsRequest.CreateResponse(iStatusCode, "peer").toString();
        // Cuts the text at Content-Length, which drops that header, the blank line and any body,
        // so Tail can add the extra headers and a length that fits the new body. The response must
        // contain Content-Length; otherwise indexOf gives -1 and substring throws.
        Send(strText.substring(0, strText.indexOf("Content-Length")) + Tail(strHeaders, strBody));
    }

    /**
     * Sends a request from 1002 to 1001 in the call strCallId.
     */
    void Request(String strMethod, String strCallId, String strToTag, int iSeq, String strHeaders, String strBody) throws Exception
    {
        // Via carries the peer's own port, so responses come back to this socket. The branch is
        // built from method and CSeq, e.g. MESSAGE with iSeq 1 gives z9hG4bKMESSAGE1. A null
        // strToTag leaves To without a tag, which makes an out-of-dialog request.
        Send(strMethod + " sip:1001@127.0.0.1:" + m_clsSetup.m_iLocalSipPort + " SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 127.0.0.1:" + m_clsSocket.getLocalPort() + ";branch=z9hG4bK" + strMethod + iSeq + "\r\n"
            + "From: \"Bob\" <sip:1002@127.0.0.1>;tag=peer\r\n"
            + "To: <sip:1001@127.0.0.1>" + (strToTag == null ? "" : ";tag=" + strToTag) + "\r\n"
            + "Call-ID: " + strCallId + "\r\nCSeq: " + iSeq + " " + strMethod + "\r\n" + Tail(strHeaders, strBody));
    }

    private static String Tail(String strHeaders, String strBody)
    {
        // Null headers and body give just "Content-Length: 0" and the blank line. Each header line
        // passed in must end in CRLF. For body "hi" the tail ends in "Content-Length: 2", a blank
        // line and "hi".
        strBody = strBody == null ? "" : strBody;
        return (strHeaders == null ? "" : strHeaders) + "Content-Length: " + strBody.length() + "\r\n\r\n" + strBody;
    }

    static String SdpBody(String strDirection)
    {
        return CSdp.Create("127.0.0.1", 5000, strDirection, new int[] { 0 }).toString();
    }

    /**
     * Waits for an event (a callback or a media engine call, as "Name arg arg") that starts with
     * strEvent, passing over the others; returns it.
     */
    String Expect(String strEvent) throws Exception
    {
        while (true)
        {
            // Events skipped here are removed from the queue, so a later Expect cannot find them;
            // expectations must follow the order in which the events occur.
            String strNext = m_clsEventList.poll(5, TimeUnit.SECONDS);
            // After 5 s with no new event the test fails, and the message names the awaited event.
            assertNotNull("no event " + strEvent, strNext);
            if (strNext.startsWith(strEvent))
                return strNext;
        }
    }

    private boolean Add(String strEvent)
    {
        // Returns true so the media engine methods can report success with the result of
        // recording.
        m_clsEventList.add(strEvent);
        return true;
    }

    /**
     * Each callback records its name and some or all of its arguments, separated by spaces; Expect
     * matches on a prefix of this text.
     */
    public void RegisterSuccess(boolean bRegistered, int iStatusCode) { Add("RegisterSuccess " + bRegistered + " " + iStatusCode); }
    public void RegisterError(boolean bRegistered, int iCode) { Add("RegisterError " + bRegistered + " " + iCode); }
    public void Ring(int iDialogHandle, int iStatusCode) { Add("Ring " + iDialogHandle + " " + iStatusCode); }
    public void EstablishedCall(int iDialogHandle, String sDisplayName, String sRemoteId, int iStatusCode) { Add("EstablishedCall " + iDialogHandle); }
    public void StopCall(int iDialogHandle, int iError) { Add("StopCall " + iDialogHandle + " " + iError); }
    public void CanceledCall(int iDialogHandle, String sError) { Add("CanceledCall " + iDialogHandle); }
    public void RecvCall(int iDialogHandle, String sDisplayName, String sCallerId, int iCallType) { Add("RecvCall " + iDialogHandle + " " + sDisplayName + " " + sCallerId + " " + iCallType); }
    public void ReinviteCall(int iDialogHandle, String sDisplayName, String sRemoteId, int iServerPort) { Add("ReinviteCall " + iDialogHandle); }
    public void TransferCall(int iDialogHandle, int iStatusCode) { Add("TransferCall " + iDialogHandle + " " + iStatusCode); }
    public void RecvTransferCall(int iDialogHandle, String sReferToId) { Add("RecvTransferCall " + iDialogHandle + " " + sReferToId); }
    public void MediaActive(int iDialogHandle) { Add("MediaActive " + iDialogHandle); }
    public void MediaLocalHold(int iDialogHandle) { Add("MediaLocalHold " + iDialogHandle); }
    public void MediaRemoteHold(int iDialogHandle) { Add("MediaRemoteHold " + iDialogHandle); }
    public void MediaNone(int iDialogHandle) { Add("MediaNone " + iDialogHandle); }
    public void NotAcceptableHere(int iDialogHandle) { Add("NotAcceptableHere " + iDialogHandle); }
    public void SentSms(int iStatusCode, int iMessageId, String sCallId) { Add("SentSms " + iStatusCode + " " + iMessageId); }
    public void RecvSms(String sCallerId, String sDisplayName, String sMessage) { Add("RecvSms " + sCallerId + " " + sDisplayName + " " + sMessage); }
    /**
     * Records the event and answers with m_bRecvNotify, which decides whether the stack accepts
     * it.
     */
    public boolean RecvNotify(String sEvent, String sStatus, String sDetail, String sForwardTo) { Add("RecvNotify " + sEvent + " " + sStatus + " " + sDetail + " " + sForwardTo); return m_bRecvNotify; }
    /**
     * Log lines go to m_clsLogList, not the event queue, so Expect never sees them.
     */
    public void SendLog(String sLog) { m_clsLogList.add("Send " + sLog); }
    public void RecvLog(String sLog) { m_clsLogList.add("Recv " + sLog); }
    public void DebugLog(String sLog) { m_clsLogList.add("Debug " + sLog); }
    /**
     * Records the first local port and hands back a new anonymous IRtp with no behaviour of its
     * own.
     */
    public IRtp Open(int[] iLocalPort) { Add("Open " + iLocalPort[0]); return new IRtp() {}; }
    public boolean Close(IRtp oRtp) { return Add("Close"); }
    public boolean StartSend(IRtp oRtp, String sRemoteIp, int iRemotePort, int iLocalPort) { return Add("StartSend " + sRemoteIp + " " + iRemotePort); }
    /**
     * These media calls return true without recording anything, so tests cannot expect them.
     */
    public boolean SetRemoteIP(IRtp oRtp, String sRemoteIp, int iRemotePort, int iLocalPort) { return true; }
    public boolean StopSend(IRtp oRtp) { return true; }
    public boolean StartPlayout(IRtp oRtp) { return true; }
    public boolean StopPlayout(IRtp oRtp) { return true; }
    public boolean SendDtmf(IRtp oRtp, String sDtmf, boolean bSipInfo) { return Add("SendDtmf " + sDtmf + " " + bSipInfo); }
    public boolean SetVADStatus(IRtp oRtp, boolean bEnable, int iMode, boolean bDisableDTX) { return Add("SetVADStatus " + bEnable + " " + iMode); }
    public boolean SetConferenceStatus(IRtp oRtp, boolean bEnable, boolean bIncludeCSRCs, boolean bIncludeVoiceLevel) { return Add("SetConferenceStatus " + bEnable); }
    public boolean EnableSRTPSend(IRtp oRtp, String sKey) { return Add("EnableSRTPSend " + sKey); }
    public boolean DisalbeSRTPSend(IRtp oRtp) { return true; }
    public boolean EnableSRTPReceive(IRtp oRtp, String sKey) { return Add("EnableSRTPReceive " + sKey); }
    public boolean DisalbeSRTPReceive(IRtp oRtp) { return true; }
    public boolean EnableARIASend(IRtp oRtp, String sKey) { return Add("EnableARIASend " + sKey); }
    public boolean EnableARIAReceive(IRtp oRtp, String sKey) { return Add("EnableARIAReceive " + sKey); }
}
