/*
 * Drives CSipDialogManager against CSipTestPeer, a scripted SIP endpoint, and checks both the SIP
 * messages the stack sends and the event strings its callbacks record. Each test first calls
 * Login, then uses Call for an established outgoing call or Incoming for a ringing incoming one.
 * Recv waits for a message whose CSeq method matches the name given, which covers both requests
 * and the stack's responses, while Expect waits for a recorded event. TearDown closes the peer
 * after every test.
 */
package com.prinelio.sipstack;

import static org.junit.Assert.*;

import com.prinelio.sdpparser.CSdp;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipUtility;

import org.junit.After;
import org.junit.Test;

/**
 * Calls placed, received, ended, held and transferred, DTMF, media controls,
 * SRTP and the caller identity.
 */
public class CSipCallTest
{
    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh peer.
     */
    private CSipTestPeer m_clsPeer = new CSipTestPeer();

    public CSipCallTest() throws Exception
    {
    }
    /**
     * Null until Login runs, so every test calls Login before using any dialog method.
     */
    private CSipDialogManager m_clsDialogManager;

    @After
    public void TearDown()
    {
        m_clsPeer.Close();
    }

    private void Login() throws Exception
    {
        m_clsDialogManager = m_clsPeer.Login().m_clsDialogManager;
    }

    /**
     * Calls 1002 on iCallId and answers 200: the call is established. Returns the INVITE.
     */
    private CSipMessage Call(int iCallId) throws Exception
    {
        // A return of 0 means the call was started.
        assertEquals(0, m_clsDialogManager.StartCall(iCallId, "1002", -1, false));
        CSipMessage clsInvite = m_clsPeer.Recv("INVITE");
        m_clsPeer.Answer(clsInvite, 200, CSipTestPeer.m_strSdpType, CSipTestPeer.SdpBody("sendrecv"));
        m_clsPeer.Recv("ACK");
        m_clsPeer.Expect("EstablishedCall " + iCallId);
        // The last event of the 200: the stack thread is done with it.
        m_clsPeer.Expect("MediaActive " + iCallId);
        return clsInvite;
    }

    /**
     * 1002 calls 1001; the stack answers 180 and reports RecvCall. Returns the 180.
     */
    private CSipMessage Incoming(String strCallId, String strHeaders, String strRecvCall) throws Exception
    {
        // A null to-tag with CSeq 1 makes this a new dialog. The stack's 180 comes back under the
        // INVITE method because it is matched by CSeq.
        m_clsPeer.Request("INVITE", strCallId, null, 1, CSipTestPeer.m_strSdpType + strHeaders, CSipTestPeer.SdpBody("sendrecv"));
        CSipMessage clsRing = m_clsPeer.Recv("INVITE");
        assertEquals(180, clsRing.m_iStatusCode);
        m_clsPeer.Expect(strRecvCall);
        return clsRing;
    }

    private static String LocalTag(CSipMessage clsInvite)
    {
        // The From tag of an INVITE this side sent is its local tag, and the peer uses it as the
        // to-tag in later in-dialog requests.
        return clsInvite.m_clsFrom.SelectPramemter("tag");
    }

    @Test
    public void testPlaceCall() throws Exception
    {
        // An equal start and end: the setup's check makes the range 20000..20004.
        m_clsPeer.m_clsSetup.m_iRtpStartPort = 20000;
        m_clsPeer.m_clsSetup.m_iRtpEndPort = 20000;
        Login();
        // The first port of the range is opened for the call's RTP and appears in the offer's
        // audio media line.
        assertEquals(0, m_clsDialogManager.StartCall(0, "1002", -1, false));
        m_clsPeer.Expect("Open 20000");
        CSipMessage clsInvite = m_clsPeer.Recv("INVITE");
        assertTrue(clsInvite.m_clsContentType.Equal("application", "sdp"));
        CSdp clsSdp = new CSdp();
        assertTrue(clsSdp.Parse(clsInvite.m_strBody));
        assertEquals(20000, clsSdp.GetPort("audio"));

        // After the 407 challenge, the stack ACKs the failed INVITE and sends a new one carrying
        // Proxy-Authorization.
        m_clsPeer.Answer(clsInvite, 407, "Proxy-Authenticate: Digest realm=\"r\", nonce=\"n\"\r\n", null);
        m_clsPeer.Recv("ACK");
        clsInvite = m_clsPeer.Recv("INVITE");
        assertNotNull(clsInvite.m_clsProxyAuthorizationList);
        m_clsPeer.Answer(clsInvite, 180, null, null);
        m_clsPeer.Expect("Ring 0 180");
        m_clsPeer.Answer(clsInvite, 200, CSipTestPeer.m_strSdpType, CSipTestPeer.SdpBody("sendrecv"));
        // The ACK carries the To tag "peer" taken from the 200.
        assertEquals("peer", m_clsPeer.Recv("ACK").m_clsTo.SelectPramemter("tag"));
        // Media sending starts toward the address and port in the answer SDP.
        m_clsPeer.Expect("StartSend 127.0.0.1 5000");
        m_clsPeer.Expect("EstablishedCall 0");
        m_clsPeer.Expect("MediaActive 0");
    }

    @Test
    public void testPlaceCallFailures() throws Exception
    {
        Login();
        m_clsDialogManager.StartCall(0, "1002", -1, false);
        m_clsPeer.Answer(m_clsPeer.Recv("INVITE"), 486, null, null);
        m_clsPeer.Recv("ACK");
        // 486 ends the call with StopCall and that code, while 488 is reported as
        // NotAcceptableHere instead.
        m_clsPeer.Expect("StopCall 0 486");
        m_clsDialogManager.StartCall(1, "1002", -1, false);
        m_clsPeer.Answer(m_clsPeer.Recv("INVITE"), 488, null, null);
        m_clsPeer.Recv("ACK");
        m_clsPeer.Expect("NotAcceptableHere 1");
        assertEquals(CSipDialogManager.ERROR_CALL_2, m_clsDialogManager.StartCall(2, "1002", -1, false));
    }

    @Test
    public void testReceiveCall() throws Exception
    {
        Login();
        // The last field of RecvCall is 1 when Call-Info has answer-after=0; it is 0 without that
        // header and 3 for a call that replaces another.
        CSipMessage clsRing = Incoming("in1", "Call-Info: <sip:127.0.0.1>;answer-after=0\r\n", "RecvCall 0 Bob 1002 1");
        assertEquals(0, m_clsDialogManager.AcceptCall(0));
        CSipMessage clsOk = m_clsPeer.Recv("INVITE");
        assertEquals(200, clsOk.m_iStatusCode);
        // The 200 reuses the To tag already sent in the 180, so both belong to the same dialog.
        assertEquals(clsRing.m_clsTo.SelectPramemter("tag"), clsOk.m_clsTo.SelectPramemter("tag"));
        assertTrue(new CSdp().Parse(clsOk.m_strBody));
        m_clsPeer.Expect("EstablishedCall 0");

        // An in-dialog BYE with the stack's tag and CSeq 2 is answered 200 and reported as
        // StopCall with 200.
        m_clsPeer.Request("BYE", "in1", clsOk.m_clsTo.SelectPramemter("tag"), 2, null, null);
        assertEquals(200, m_clsPeer.Recv("BYE").m_iStatusCode);
        m_clsPeer.Expect("StopCall 0 200");
    }

    @Test
    public void testReceiveCallWithoutMediaEngine() throws Exception
    {
        // Without a media engine the call is still reported and answered; the 200's SDP uses port
        // 4000 and format 0.
        m_clsPeer.m_bRtpFactory = false;
        Login();
        Incoming("in1", "", "RecvCall 0 Bob 1002 0");
        assertEquals(0, m_clsDialogManager.AcceptCall(0));
        CSipMessage clsOk = m_clsPeer.Recv("INVITE");
        assertEquals(200, clsOk.m_iStatusCode);
        assertTrue(clsOk.m_strBody.contains("m=audio 4000 RTP/AVP 0"));
    }

    @Test
    public void testIncomingCallRefusedForwardedCanceledReplaced() throws Exception
    {
        Login();
        Incoming("in1", "", "RecvCall 0");
        // DenyCall sends the given code as the final response.
        assertEquals(0, m_clsDialogManager.DenyCall(0, 486));
        assertEquals(486, m_clsPeer.Recv("INVITE").m_iStatusCode);
        m_clsPeer.Expect("StopCall 0 486");

        Incoming("in2", "", "RecvCall 0");
        // ForwardCall answers 302 with a Contact whose user is the new target.
        assertEquals(0, m_clsDialogManager.ForwardCall(0, "1003"));
        CSipMessage clsMoved = m_clsPeer.Recv("INVITE");
        assertEquals(302, clsMoved.m_iStatusCode);
        assertEquals("1003", clsMoved.m_clsContactList.get(0).m_clsUri.m_strUser);
        m_clsPeer.Expect("StopCall 0 302");

        Incoming("in3", "", "RecvCall 0");
        // A CANCEL gets a 200 and the pending INVITE gets a 487, and the call ends with StopCall
        // 200.
        m_clsPeer.Request("CANCEL", "in3", null, 1, "Reason: Q.850;cause=16\r\n", null);
        assertEquals(200, m_clsPeer.Recv("CANCEL").m_iStatusCode);
        assertEquals(487, m_clsPeer.Recv("INVITE").m_iStatusCode);
        m_clsPeer.Expect("StopCall 0 200");

        Incoming("in4", "", "RecvCall 0");
        // An INVITE whose Replaces names the ringing in4 ends it with a 487 and StopCall 700. The
        // new call then takes the same slot 0, rings with 180 and is reported with flag 3.
        m_clsPeer.Request("INVITE", "in5", null, 1, "Replaces: in4;to-tag=x;from-tag=peer\r\n" + CSipTestPeer.m_strSdpType, CSipTestPeer.SdpBody("sendrecv"));
        assertEquals(487, m_clsPeer.Recv("INVITE").m_iStatusCode);
        assertEquals(180, m_clsPeer.Recv("INVITE").m_iStatusCode);
        m_clsPeer.Expect("StopCall 0 700");
        m_clsPeer.Expect("RecvCall 0 Bob 1002 3");

        // A Replaces INVITE for a call this side placed.
        CSipMessage clsInvite = Call(1);
        // The to-tag is this side's From tag from the placed call. Slot 1 ends with 700 and the
        // replacing call takes slot 1.
        m_clsPeer.Request("INVITE", "in6", null, 1, "Replaces: " + clsInvite.m_clsCallId + ";to-tag=" + LocalTag(clsInvite) + ";from-tag=peer\r\n" + CSipTestPeer.m_strSdpType, CSipTestPeer.SdpBody("sendrecv"));
        m_clsPeer.Expect("StopCall 1 700");
        m_clsPeer.Expect("RecvCall 1 Bob 1002 3");
    }

    @Test
    public void testEndCalls() throws Exception
    {
        Login();
        Call(0);
        Incoming("in1", "", "RecvCall 1");
        // StopCallAll sends BYE for the established call and 603 for the ringing one. The ringing
        // call ends at once, while the established one ends only when its BYE gets a 200.
        m_clsDialogManager.StopCallAll();
        CSipMessage clsBye = m_clsPeer.Recv("BYE");
        assertEquals(603, m_clsPeer.Recv("INVITE").m_iStatusCode);
        m_clsPeer.Expect("StopCall 1 603");
        m_clsPeer.Answer(clsBye, 200, null, null);
        m_clsPeer.Expect("StopCall 0 200");

        // Slot 1: slot 0 is still being deleted by the stack thread.
        m_clsDialogManager.StartCall(1, "1002", -1, false);
        CSipMessage clsInvite = m_clsPeer.Recv("INVITE");
        m_clsPeer.Answer(clsInvite, 180, null, null);
        m_clsPeer.Expect("Ring 1 180");
        // Stopping after a 180 sends CANCEL with the INVITE's branch. The 487 to the INVITE is
        // then ACKed and reported.
        assertEquals(0, m_clsDialogManager.StopCall(1));
        CSipMessage clsCancel = m_clsPeer.Recv("CANCEL");
        assertEquals(clsInvite.m_clsViaList.get(0).SelectPramemter("branch"), clsCancel.m_clsViaList.get(0).SelectPramemter("branch"));
        m_clsPeer.Answer(clsCancel, 200, null, null);
        m_clsPeer.Answer(clsInvite, 487, null, null);
        m_clsPeer.Recv("ACK");
        m_clsPeer.Expect("StopCall 1 487");
    }

    @Test
    public void testHoldResumeAndRemoteReinvite() throws Exception
    {
        Login();
        CSipMessage clsInvite = Call(0);
        // Hold is a re-INVITE offering sendonly, and a recvonly answer yields MediaLocalHold.
        // Resume offers sendrecv, and a sendrecv answer yields MediaActive.
        assertEquals(0, m_clsDialogManager.HoldCall(0));
        CSipMessage clsHold = m_clsPeer.Recv("INVITE");
        assertTrue(clsHold.m_strBody.contains("a=sendonly"));
        m_clsPeer.Answer(clsHold, 200, CSipTestPeer.m_strSdpType, CSipTestPeer.SdpBody("recvonly"));
        m_clsPeer.Expect("MediaLocalHold 0");
        assertEquals(0, m_clsDialogManager.ResumeCall(0));
        CSipMessage clsResume = m_clsPeer.Recv("INVITE");
        assertTrue(clsResume.m_strBody.contains("a=sendrecv"));
        m_clsPeer.Answer(clsResume, 200, CSipTestPeer.m_strSdpType, CSipTestPeer.SdpBody("sendrecv"));
        m_clsPeer.Expect("MediaActive 0");

        String strCallId = clsInvite.m_clsCallId.toString();
        // A remote re-INVITE offering sendonly, with CSeq 5 above the earlier ones, gets a 200
        // with SDP and yields MediaRemoteHold. An UPDATE without a body is also answered 200.
        m_clsPeer.Request("INVITE", strCallId, LocalTag(clsInvite), 5, CSipTestPeer.m_strSdpType, CSipTestPeer.SdpBody("sendonly"));
        CSipMessage clsOk = m_clsPeer.Recv("INVITE");
        assertEquals(200, clsOk.m_iStatusCode);
        assertTrue(new CSdp().Parse(clsOk.m_strBody));
        m_clsPeer.Expect("MediaRemoteHold 0");
        m_clsPeer.Request("UPDATE", strCallId, LocalTag(clsInvite), 6, null, null);
        assertEquals(200, m_clsPeer.Recv("UPDATE").m_iStatusCode);
    }

    @Test
    public void testDtmf() throws Exception
    {
        Login();
        Call(0);
        // The DTMF type is read from the setup on each SendDtmf call. The initial type reaches the
        // media engine with flag false, E_RFC_2833 uses flag true, and E_INFO sends an INFO with a
        // dtmf-relay body and duration 160.
        assertEquals(0, m_clsDialogManager.SendDtmf(0, "1"));
        m_clsPeer.Expect("SendDtmf 1 false");
        m_clsPeer.m_clsSetup.m_eDtmfType = EDtmfType.E_RFC_2833;
        assertEquals(0, m_clsDialogManager.SendDtmf(0, "2"));
        m_clsPeer.Expect("SendDtmf 2 true");
        m_clsPeer.m_clsSetup.m_eDtmfType = EDtmfType.E_INFO;
        assertEquals(0, m_clsDialogManager.SendDtmf(0, "3"));
        CSipMessage clsInfo = m_clsPeer.Recv("INFO");
        assertTrue(clsInfo.m_clsContentType.Equal("application", "dtmf-relay"));
        assertEquals("Signal=3\r\nDuration=160", clsInfo.m_strBody);
    }

    @Test
    public void testMediaControls() throws Exception
    {
        Login();
        Call(0);
        // Media controls are passed to the call's media engine. Slot 1 holds no call, so it
        // returns ERROR_VALIDCALLID_2.
        assertEquals(0, m_clsDialogManager.SetVADStatus(0, true, 2, false));
        m_clsPeer.Expect("SetVADStatus true 2");
        assertEquals(0, m_clsDialogManager.SetConferenceStatus(0, true, false, false));
        m_clsPeer.Expect("SetConferenceStatus true");
        assertEquals(CSipDialogManager.ERROR_VALIDCALLID_2, m_clsDialogManager.SetVADStatus(1, true, 2, false));
    }

    @Test
    public void testTransfer() throws Exception
    {
        Login();
        CSipMessage clsInvite = Call(0);
        // Transfer to a number sends a REFER. After the 202, the peer's NOTIFY with a sipfrag 200
        // is answered 200 and reported as TransferCall 0 200.
        assertEquals(0, m_clsDialogManager.TransferCall(0, "1003"));
        CSipMessage clsRefer = m_clsPeer.Recv("REFER");
        assertEquals("1003", CSipUtility.GetReferToId(clsRefer));
        m_clsPeer.Answer(clsRefer, 202, null, null);
        m_clsPeer.Request("NOTIFY", clsInvite.m_clsCallId.toString(), LocalTag(clsInvite), 7,
            "Event: refer\r\nContent-Type: message/sipfrag;version=2.0\r\n", "SIP/2.0 200 OK\r\n");
        assertEquals(200, m_clsPeer.Recv("NOTIFY").m_iStatusCode);
        m_clsPeer.Expect("TransferCall 0 200");

        CSipMessage clsOther = Call(1);
        // Transfer to slot 1 embeds a Replaces header naming slot 1's call in the Refer-To, with
        // ';' and '=' escaped as %3B and %3D. The 403 to the REFER is reported as the transfer
        // result.
        assertEquals(0, m_clsDialogManager.TransferCall(0, 1));
        clsRefer = m_clsPeer.Recv("REFER");
        assertTrue(clsRefer.m_strReferTo.contains("?Replaces=" + clsOther.m_clsCallId + "%3Bto-tag%3Dpeer%3Bfrom-tag%3D" + LocalTag(clsOther)));
        m_clsPeer.Answer(clsRefer, 403, null, null);
        m_clsPeer.Expect("TransferCall 0 403");
    }

    @Test
    public void testBeTransferred() throws Exception
    {
        Login();
        CSipMessage clsInvite = Call(0);
        // A REFER from the peer is reported with the target user, and AnswerTransferCall sends the
        // chosen code as its response.
        m_clsPeer.Request("REFER", clsInvite.m_clsCallId.toString(), LocalTag(clsInvite), 8, "Refer-To: <sip:1003@127.0.0.1>\r\n", null);
        m_clsPeer.Expect("RecvTransferCall 0 1003");
        assertEquals(0, m_clsDialogManager.AnswerTransferCall(0, 202));
        assertEquals(202, m_clsPeer.Recv("REFER").m_iStatusCode);

        // Passing 0 instead of -1 ties the new call to slot 0's REFER. The new call's 180 is
        // relayed in slot 0's dialog as a NOTIFY with a sipfrag body and Subscription-State
        // active.
        assertEquals(0, m_clsDialogManager.StartCall(1, "1003", 0, false));
        m_clsPeer.Answer(m_clsPeer.Recv("INVITE"), 180, null, null);
        CSipMessage clsNotify = m_clsPeer.Recv("NOTIFY");
        assertEquals(clsInvite.m_clsCallId.toString(), clsNotify.m_clsCallId.toString());
        assertEquals("SIP/2.0 180 Ringing\r\n", clsNotify.m_strBody);
        assertEquals("active", clsNotify.SelectHeader("Subscription-State").m_strValue);

        m_clsPeer.Request("REFER", clsInvite.m_clsCallId.toString(), LocalTag(clsInvite), 9, "Refer-To: <sip:1004@127.0.0.1>\r\n", null);
        m_clsPeer.Expect("RecvTransferCall 0 1004");
        // A later REFER on the same call can be declined, here with 603.
        assertEquals(0, m_clsDialogManager.AnswerTransferCall(0, 603));
        assertEquals(603, m_clsPeer.Recv("REFER").m_iStatusCode);
    }

    @Test
    public void testSecureCall() throws Exception
    {
        m_clsPeer.m_clsSetup.m_bUseSrtp = true;
        Login();
        m_clsDialogManager.StartCall(0, "1002", -1, false);
        CSipMessage clsInvite = m_clsPeer.Recv("INVITE");
        CSdp clsSdp = new CSdp();
        assertTrue(clsSdp.Parse(clsInvite.m_strBody));
        // The offer lists AES first, as crypto 1, and ARIA as crypto 2 with the same key. The
        // local key is handed to EnableSRTPSend, and the key in the answer goes to
        // EnableSRTPReceive.
        assertEquals("AES_CM_128_HMAC_SHA1_80", clsSdp.GetSrtpAlgorithm("audio"));
        assertTrue(clsInvite.m_strBody.contains("a=crypto:2 ARIA_CM_128_HMAC_SHA1_80 inline:" + clsSdp.GetSrtpKey("audio")));
        m_clsPeer.Expect("EnableSRTPSend " + clsSdp.GetSrtpKey("audio"));
        // 30 random bytes: a 16-byte key and a 14-byte salt, not decimal digits.
        byte[] arrKey = CBase64.Decode(clsSdp.GetSrtpKey("audio"));
        assertEquals(30, arrKey.length);
        assertFalse(new String(arrKey, java.nio.charset.StandardCharsets.ISO_8859_1).matches("[0-9]*"));
        String strAnswer = CSdp.CreateWithSrtp("127.0.0.1", 5000, "sendrecv", new int[] { 0 }, "AES_CM_128_HMAC_SHA1_80", "UkVNT1RF").toString();
        m_clsPeer.Answer(clsInvite, 200, CSipTestPeer.m_strSdpType, strAnswer);
        m_clsPeer.Expect("EnableSRTPReceive UkVNT1RF");
        m_clsPeer.Expect("EstablishedCall 0");
    }

    @Test
    public void testCallerIdentity() throws Exception
    {
        Login();
        Incoming("in1", "P-Asserted-Identity: \"Bob%20Smith\" <sip:1002@127.0.0.1>\r\n", "RecvCall 0");
        // The %20 in the quoted display name is unescaped in the value GetPAssertedId returns.
        assertEquals("Bob Smith", m_clsDialogManager.GetPAssertedId(0));
    }
}
