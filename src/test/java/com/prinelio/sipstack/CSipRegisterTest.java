/*
 * Tests the registration side of CSipStack against CSipTestPeer: the first REGISTER's fields, the
 * digest retry, refresh timing, rejected and disabled registrations, logout on Stop, keep-alive,
 * and the transaction resend schedule. Outcomes are read from the peer's recorded event strings,
 * its log list and the raw text it receives. The resend test slows the stack's own loop and calls
 * Execute directly with chosen times, so resends happen exactly when the test asks.
 */
package com.prinelio.sipstack;

import static org.junit.Assert.*;

import com.prinelio.sipparser.CSipMessage;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Test;

/**
 * Register, stop, keep-alive, retransmission and the log.
 */
public class CSipRegisterTest
{
    private CSipTestPeer m_clsPeer = new CSipTestPeer();

    public CSipRegisterTest() throws Exception
    {
    }

    @After
    public void TearDown()
    {
        m_clsPeer.Close();
    }

    @Test
    public void testRegisterWithDigestAndRefresh() throws Exception
    {
        m_clsPeer.Start(false);
        CSipMessage clsRegister = m_clsPeer.Recv("REGISTER");
        // The first REGISTER asks for 300 s, has Max-Forwards 70, and its Contact port equals the
        // non-zero local port stored in the setup once the stack has started.
        assertEquals(300, clsRegister.m_iExpires);
        assertEquals(70, clsRegister.m_iMaxForwards);
        assertEquals(CSipStackDefine.m_strUserAgent, clsRegister.m_strUserAgent);
        assertEquals(m_clsPeer.m_clsSetup.m_iLocalSipPort, clsRegister.m_clsContactList.get(0).m_clsUri.m_iPort);
        assertNotEquals(0, m_clsPeer.m_clsSetup.m_iLocalSipPort);
        m_clsPeer.Answer(clsRegister, 401, "WWW-Authenticate: Digest realm=\"127.0.0.1\", nonce=\"n1\", qop=\"auth\"\r\n", null);

        CSipMessage clsAuth = m_clsPeer.Recv("REGISTER");
        // The retry keeps the Call-ID, raises CSeq by one, and answers the challenge with the user
        // and nonce.
        assertEquals(clsRegister.m_clsCallId.toString(), clsAuth.m_clsCallId.toString());
        assertEquals(clsRegister.m_clsCSeq.m_iDigit + 1, clsAuth.m_clsCSeq.m_iDigit);
        assertEquals("1001", clsAuth.m_clsAuthorizationList.get(0).m_strUserName);
        assertEquals("n1", clsAuth.m_clsAuthorizationList.get(0).m_strNonce);
        // Granted 2 s: the refresh comes after half of it.
        long iTime = System.currentTimeMillis();
        m_clsPeer.Answer(clsAuth, 200, "Expires: 2\r\n", null);
        m_clsPeer.Expect("RegisterSuccess true 200");

        CSipMessage clsRefresh = m_clsPeer.Recv("REGISTER");
        // Half of the granted 2 s is about 1000 ms, and the check requires at least 800 ms.
        assertTrue(System.currentTimeMillis() - iTime >= 800);
        // A refresh carries no Authorization header. The next Register event is the 403 error, so
        // the 200 to this refresh raised no RegisterSuccess.
        assertNull(clsRefresh.m_clsAuthorizationList);
        m_clsPeer.Answer(clsRefresh, 200, "Expires: 3600\r\n", null);
        m_clsPeer.Answer(clsRefresh, 403, null, null);
        assertEquals("RegisterError true 403", m_clsPeer.Expect("Register"));
    }

    @Test
    public void testChallengeAnsweredOnceThenReported() throws Exception
    {
        m_clsPeer.Start(false);
        m_clsPeer.Answer(m_clsPeer.Recv("REGISTER"), 407, "Proxy-Authenticate: Digest realm=\"r\", nonce=\"n\"\r\n", null);
        CSipMessage clsAuth = m_clsPeer.Recv("REGISTER");
        assertNotNull(clsAuth.m_clsProxyAuthorizationList);
        m_clsPeer.Answer(clsAuth, 407, "Proxy-Authenticate: Digest realm=\"r\", nonce=\"n2\"\r\n", null);
        // A second 407 after a challenge was already answered is reported, not retried: nothing
        // arrives within 300 ms.
        m_clsPeer.Expect("RegisterError true 407");
        assertTrue(m_clsPeer.RecvNothing(300));
    }

    @Test
    public void testDisabledServerReportedAndLoggedOut() throws Exception
    {
        m_clsPeer.Start(false);
        m_clsPeer.Answer(m_clsPeer.Recv("REGISTER"), 200, "Server-Info: disabled\r\n", null);
        // A 200 with Server-Info disabled is reported as an error and followed by a logout with
        // Expires 0. The 200 to that logout is reported with false, and nothing more is sent.
        m_clsPeer.Expect("RegisterError true 200");
        CSipMessage clsLogout = m_clsPeer.Recv("REGISTER");
        assertEquals(0, clsLogout.m_iExpires);
        // The disabled server's 200 to the logout is reported once and ends it.
        m_clsPeer.Answer(clsLogout, 200, "Server-Info: disabled\r\n", null);
        m_clsPeer.Expect("RegisterError false 200");
        assertTrue(m_clsPeer.RecvNothing(300));
    }

    @Test
    public void testStopUnregistersAndCloses() throws Exception
    {
        CSipStack clsSipStack = m_clsPeer.Login();
        // Stop runs on another thread while this one answers the logout; the join then checks that
        // Stop returned within 5 s.
        Thread clsStop = new Thread(clsSipStack::Stop);
        clsStop.start();
        CSipMessage clsLogout = m_clsPeer.Recv("REGISTER");
        assertEquals(0, clsLogout.m_iExpires);
        m_clsPeer.Answer(clsLogout, 200, null, null);
        clsStop.join(5000);
        assertFalse(clsStop.isAlive());
        m_clsPeer.Expect("RegisterSuccess false 200");
        // After Stop, no live thread named SipStackThread remains.
        for (Thread clsThread : Thread.getAllStackTraces().keySet())
            assertFalse(clsThread.getName().equals("SipStackThread") && clsThread.isAlive());
        // Binding the same UDP port succeeds only if the stack has released it; otherwise the
        // constructor throws.
        new DatagramSocket(m_clsPeer.m_clsSetup.m_iLocalSipPort).close();

        // Stop at once after Start returns every time.
        for (int i = 0; i < 200; i++)
        {
            // Each of the 200 rounds starts a stack and stops it at once, and each Stop must end
            // within 5 s.
            clsStop = new Thread(m_clsPeer.Start(false)::Stop);
            clsStop.start();
            clsStop.join(5000);
            assertFalse(clsStop.isAlive());
        }
        m_clsPeer.m_clsSipStack = null;
    }

    @Test
    public void testKeepAlive() throws Exception
    {
        m_clsPeer.m_clsSetup.m_iSipPingPeriod = 1;
        m_clsPeer.Login();
        long iTime = System.currentTimeMillis();
        // With a 1 s ping period the keep-alive is a bare CRLF. Other text is skipped until it
        // arrives, and it must come at least 900 ms after login.
        while (!m_clsPeer.RecvText().equals("\r\n"))
            ;
        assertTrue(System.currentTimeMillis() - iTime >= 900);
    }

    @Test
    public void testResendScheduleAndTimeout() throws Exception
    {
        // The thread's first pass sends the REGISTER, then it sleeps: the test drives Execute.
        m_clsPeer.m_clsSetup.m_iSipStackExecuteMiliSecond = 600000;
        long iTime = System.currentTimeMillis();
        CSipStack clsSipStack = m_clsPeer.Start(false);
        String strRegister = m_clsPeer.RecvText();
        // At +400 ms no resend is due yet, so nothing is sent.
        clsSipStack.Execute(iTime + 400);
        assertTrue(m_clsPeer.RecvNothing(200));
        for (int i = 0; i < 10; i++)
        {
            // At iTime + 1000 plus each of the first 10 entries of m_arrICTReSendTime, the same
            // REGISTER text is sent again. At +33000 ms the transaction times out and is reported
            // with 408.
            clsSipStack.Execute(iTime + 1000 + CSipTransactionList.m_arrICTReSendTime[i]);
            assertEquals(strRegister, m_clsPeer.RecvText());
        }
        clsSipStack.Execute(iTime + 1000 + 32000);
        m_clsPeer.Expect("RegisterError true 408");

        // A response ends the entry: no resend after it.
        clsSipStack.m_clsRegisterManager.ExecuteRegister(null, false);
        CSipMessage clsRegister = m_clsPeer.Recv("REGISTER");
        m_clsPeer.Answer(clsRegister, 100, null, null);
        Thread.sleep(200);
        clsSipStack.Execute(System.currentTimeMillis() + 40000);
        assertTrue(m_clsPeer.RecvNothing(200));
    }

    @Test
    public void testLogSeesEveryMessage() throws Exception
    {
        m_clsPeer.Login();
        m_clsPeer.m_clsSipStack.m_clsDialogManager.StartCall(0, "1002", -1, false);
        m_clsPeer.Recv("INVITE");
        // The log list holds both sent and received start lines and debug lines, joined here so
        // one text can be searched.
        String strLog = String.join("\n", m_clsPeer.m_clsLogList);
        assertTrue(strLog.contains("Send REGISTER sip:127.0.0.1 SIP/2.0"));
        assertTrue(strLog.contains("Recv SIP/2.0 200 OK"));
        assertTrue(strLog.contains("Send INVITE sip:1002@127.0.0.1 SIP/2.0"));
        assertTrue(strLog.contains("Debug StartCall(0, 1002)"));
    }
}
