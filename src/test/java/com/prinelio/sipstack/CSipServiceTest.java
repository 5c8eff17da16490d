/*
 * Drives the SIP stack's service manager against a CSipTestPeer that plays both the server and the
 * application. Each test logs in first. It then checks what goes on the wire with Recv and what
 * reaches the application with Expect. The tests cover outgoing plain and group SMS with their
 * final status, incoming SMS with and without Reply-To, NOTIFY events for voice mail,
 * do-not-disturb and forwarding, and the feature SUBSCRIBEs sent at login and on demand. Tests
 * share nothing but the header constant: each gets a fresh peer, and TearDown stops its stack.
 */
package com.prinelio.sipstack;

import static org.junit.Assert.*;

import com.prinelio.sipparser.CSipMessage;

import org.junit.After;
import org.junit.Test;

/**
 * SMS sent and received, NOTIFY events and feature subscriptions.
 */
public class CSipServiceTest
{
    /**
     * Header line for feature-event NOTIFYs; Request appends it as given, so it carries its own
     * CRLF.
     */
    private static final String m_strFeatureType = "Content-Type: application/x-as-feature-event+xml\r\n";
    /**
     * JUnit builds a new instance for each test, so each test gets its own socket and its own
     * stack.
     */
    private CSipTestPeer m_clsPeer = new CSipTestPeer();

    public CSipServiceTest() throws Exception
    {
    }

    /**
     * Runs after each test, pass or fail, so the stack stops and the loopback port is freed before
     * the next test.
     */
    @After
    public void TearDown()
    {
        m_clsPeer.Close();
    }

    @Test
    public void testSendSms() throws Exception
    {
        CSipServiceManager clsServiceManager = m_clsPeer.Login().m_clsServiceManager;
        assertTrue(clsServiceManager.SendSms(1, null, "1002", "hello"));
        // Reusing message id 1 before the answer to the first MESSAGE arrives makes SendSms return
        // false.
        assertFalse(clsServiceManager.SendSms(1, null, "1002", "again"));
        CSipMessage clsMessage = m_clsPeer.Recv("MESSAGE");
        assertTrue(clsMessage.m_clsContentType.Equal("text", "plain"));
        // The text goes out encoded, not as the raw "hello" passed to SendSms.
        assertEquals("aGVsbG8=", clsMessage.m_strBody);
        assertEquals("1002", clsMessage.m_clsReqUri.m_strUser);
        m_clsPeer.Answer(clsMessage, 200, null, null);
        // The 200 reaches the application as SentSms with status 200 and message id 1.
        m_clsPeer.Expect("SentSms 200 1");

        // The group form returns a key equal to the Call-ID of the MESSAGE it sends, so the caller
        // can match the later result to it.
        String strKey = clsServiceManager.SendSms(2, "1001", new String[] { "1002", "1003" }, "hi");
        clsMessage = m_clsPeer.Recv("MESSAGE");
        assertEquals(strKey, clsMessage.m_clsCallId.toString());
        assertTrue(clsMessage.m_clsContentType.Equal("application", "xnpim+xml"));
        // The text sits in the context attribute, and each recipient gets a targetmember element,
        // as checked here for 1003.
        assertTrue(clsMessage.m_strBody.contains("context=\"aGk=\""));
        assertTrue(clsMessage.m_strBody.contains("<targetmember phonenum=\"1003\">"));
        // A refusal still ends in SentSms, carrying the 403 and message id 2.
        m_clsPeer.Answer(clsMessage, 403, null, null);
        m_clsPeer.Expect("SentSms 403 2");
    }

    @Test
    public void testReceiveSms() throws Exception
    {
        m_clsPeer.Login();
        // Reply-To names the sender, so RecvSms reports 1003 and Carol rather than the From user
        // 1002.
        m_clsPeer.Request("MESSAGE", "sms1", null, 1, "Reply-To: \"Carol\" <sip:1003@127.0.0.1>\r\nContent-Type: text/plain\r\n", "hello");
        assertEquals(200, m_clsPeer.Recv("MESSAGE").m_iStatusCode);
        m_clsPeer.Expect("RecvSms 1003 Carol hello");

        // Without Reply-To, an xnpim body takes its sender from From (1002, Bob) and its text from
        // the context attribute.
        m_clsPeer.Request("MESSAGE", "sms2", null, 1, "Content-Type: application/xnpim+xml\r\n",
            "<msgbody><sendMessage context=\"aGk=\"></sendMessage></msgbody>");
        assertEquals(200, m_clsPeer.Recv("MESSAGE").m_iStatusCode);
        m_clsPeer.Expect("RecvSms 1002 Bob hi");

        // Without Reply-To the text/plain MESSAGE is refused: no answer.
        m_clsPeer.Request("MESSAGE", "sms3", null, 1, "Content-Type: text/plain\r\n", "hello");
        // Waits 300 ms; any datagram at all, even a keep-alive, would fail this check.
        assertTrue(m_clsPeer.RecvNothing(300));
    }

    @Test
    public void testNotifyEvents() throws Exception
    {
        m_clsPeer.Login();
        // The To tag "t" makes these in-dialog requests. The summary body comes back split into
        // event Voice-Message, status yes and detail 2/8 (0/2).
        m_clsPeer.Request("NOTIFY", "mwi", "t", 1, "Event: message-summary\r\nContent-Type: application/simple-message-summary\r\n",
            "Messages-Waiting: yes\r\nVoice-Message: 2/8 (0/2)\r\n");
        assertEquals(200, m_clsPeer.Recv("NOTIFY").m_iStatusCode);
        m_clsPeer.Expect("RecvNotify Voice-Message yes 2/8 (0/2)");

        // A feature event reports its root element as the event and the doNotDisturbOn value as
        // the status.
        m_clsPeer.Request("NOTIFY", "dnd", "t", 1, m_strFeatureType,
            "<DoNotDisturbEvent><doNotDisturbOn>true</doNotDisturbOn></DoNotDisturbEvent>");
        assertEquals(200, m_clsPeer.Recv("NOTIFY").m_iStatusCode);
        m_clsPeer.Expect("RecvNotify DoNotDisturbEvent true");

        // Forwarding also reports the forwarding type as detail and the target 1003 as forward-to.
        m_clsPeer.Request("NOTIFY", "cf", "t", 1, m_strFeatureType, "<ForwardingEvent><forwardStatus>true</forwardStatus>"
            + "<forwardingType>forwardImmediate</forwardingType><forwardTo>1003</forwardTo></ForwardingEvent>");
        assertEquals(200, m_clsPeer.Recv("NOTIFY").m_iStatusCode);
        m_clsPeer.Expect("RecvNotify ForwardingEvent true forwardImmediate 1003");

        // An event the application refuses gets no 200.
        m_clsPeer.m_bRecvNotify = false;
        m_clsPeer.Request("NOTIFY", "dnd2", "t", 1, m_strFeatureType,
            "<DoNotDisturbEvent><doNotDisturbOn>false</doNotDisturbOn></DoNotDisturbEvent>");
        // The callback still runs; its false return is what holds back the 200.
        m_clsPeer.Expect("RecvNotify DoNotDisturbEvent false");
        assertTrue(m_clsPeer.RecvNothing(300));
    }

    @Test
    public void testFeatureSubscriptions() throws Exception
    {
        // This period of 2 later shows up as the Expires of the timed SUBSCRIBE.
        m_clsPeer.m_clsSetup.m_iCallForwardSubscribePeriod = 2;
        m_clsPeer.m_clsSetup.m_bCallForwarding = true;
        m_clsPeer.m_clsSetup.m_strCallForwardingType = "forwardImmediate";
        m_clsPeer.m_clsSetup.m_strCallForwardingUserId = "1003";
        m_clsPeer.m_clsSetup.m_bDoNotDisturb = true;
        CSipServiceManager clsServiceManager = m_clsPeer.Login().m_clsServiceManager;
        // Login sends one SUBSCRIBE per enabled feature. Their order is not checked, so both
        // bodies are joined before searching.
        String strBodies = m_clsPeer.Recv("SUBSCRIBE").m_strBody + m_clsPeer.Recv("SUBSCRIBE").m_strBody;
        assertTrue(strBodies.contains("<forwardDN>1003</forwardDN>"));
        assertTrue(strBodies.contains("<doNotDisturbOn>true</doNotDisturbOn>"));

        m_clsPeer.m_clsSetup.m_bCallForwarding = false;
        m_clsPeer.m_clsSetup.m_bDoNotDisturb = false;
        // With both features now off, SUBSCRIBEs that carry a body are passed over until one
        // without a body arrives.
        assertTrue(clsServiceManager.ExecuteSubscirbe());
        CSipMessage clsSubscribe = m_clsPeer.Recv("SUBSCRIBE");
        while (clsSubscribe.m_strBody != null)
            clsSubscribe = m_clsPeer.Recv("SUBSCRIBE");
        assertEquals("ipecs-feature-event", clsSubscribe.SelectHeader("Event").m_strValue);
        // Expires equals the m_iCallForwardSubscribePeriod of 2 set above.
        assertEquals(2, clsSubscribe.m_iExpires);
    }

    @Test
    public void testDoNotDisturbWithoutPeriodSendsNoTimedSubscribe() throws Exception
    {
        // Do-not-disturb is on but the period is left at its setup default; within 500 ms after
        // login the stack must send nothing.
        m_clsPeer.m_clsSetup.m_bDoNotDisturb = true;
        m_clsPeer.Login();
        assertTrue(m_clsPeer.RecvNothing(500));
    }
}
