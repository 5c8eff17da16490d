/*
 * Runs two SIP phones in one process, 1001 as caller and 1002 as callee, each owning its own
 * CSipStack. Every callback of both stacks goes through CPhone.Event, which prints it and appends
 * "<user> <event>" to the shared m_clsEventList. main drives one step at a time and then calls
 * Wait, which polls that list for the expected prefix. The callback handlers are set on all three
 * managers in the constructor, before Start, since registration results already arrive as
 * callbacks.
 */
import com.prinelio.sipstack.CSipStack;
import com.prinelio.sipstack.CSipStackSetup;
import com.prinelio.sipstack.ISipDialogCallBack;
import com.prinelio.sipstack.ISipRegisterCallBack;
import com.prinelio.sipstack.ISipServiceCallBack;

import java.util.Vector;

/**
 * Two phones, 1001 and 1002, registered with the SIP server at args[0] (127.0.0.1 when omitted):
 * 1001 calls 1002, 1002 answers, 1001 hangs up, 1001 sends 1002 an SMS, both stop. Each event is
 * printed; the exit code is 0 when every step's event came, else 1.
 *
 *     java -cp target/classes example/CSipStackExample.java [server-ip]
 */
public class CSipStackExample
{
    /**
     * Written from stack callback threads and read by Wait in main. Vector makes each add
     * synchronized, and Wait also locks the list while iterating so an add cannot break its loop.
     * The list is never cleared, so a prefix matches any event recorded since startup.
     */
    private static final Vector<String> m_clsEventList = new Vector<String>();

    /**
     * The application's part: prints and records every callback. 1002 answers from RecvCall.
     */
    static class CPhone implements ISipRegisterCallBack, ISipDialogCallBack, ISipServiceCallBack
    {
        String m_strUserId;
        CSipStack m_clsSipStack;

        /**
         * Every phone binds to the loopback address and uses the same password; only the user id
         * differs between the two instances.
         */
        CPhone(String strUserId, String strServerIp)
        {
            m_strUserId = strUserId;
            CSipStackSetup clsSetup = new CSipStackSetup();
            clsSetup.m_strSipServerIp = strServerIp;
            clsSetup.m_strLocalIp = "127.0.0.1";
            clsSetup.m_strUserId = strUserId;
            clsSetup.m_strUserPassWord = "secret";
            m_clsSipStack = new CSipStack(clsSetup);
            // This object answers all three callback interfaces, so one Event log covers
            // registration, dialog and service events.
            m_clsSipStack.m_clsRegisterManager.SetCallBack(this);
            m_clsSipStack.m_clsDialogManager.SetCallBack(this);
            m_clsSipStack.m_clsServiceManager.SetCallBack(this);
        }

        /**
         * Prefixing the user id lets one list serve both phones; for example, the callee's
         * incoming call is stored as "1002 RecvCall <handle> 1001".
         */
        void Event(String strEvent)
        {
            System.out.println(m_strUserId + ": " + strEvent);
            m_clsEventList.add(m_strUserId + " " + strEvent);
        }

        public void RegisterSuccess(boolean bRegistered, int iStatusCode) { Event("RegisterSuccess " + bRegistered + " " + iStatusCode); }
        public void RegisterError(boolean bRegistered, int iCode) { Event("RegisterError " + bRegistered + " " + iCode); }
        public void Ring(int iDialogHandle, int iStatusCode) { Event("Ring " + iDialogHandle + " " + iStatusCode); }
        public void EstablishedCall(int iDialogHandle, String sDisplayName, String sRemoteId, int iStatusCode) { Event("EstablishedCall " + iDialogHandle); }
        public void StopCall(int iDialogHandle, int iError) { Event("StopCall " + iDialogHandle + " " + iError); }
        public void CanceledCall(int iDialogHandle, String sError) { Event("CanceledCall " + iDialogHandle + " " + sError); }
        /**
         * Answers every incoming call at once from inside the callback, so the caller's
         * EstablishedCall follows without further action from main; the AcceptCall result is
         * logged as an event of its own.
         */
        public void RecvCall(int iDialogHandle, String sDisplayName, String sCallerId, int iCallType)
        {
            Event("RecvCall " + iDialogHandle + " " + sCallerId);
            Event("AcceptCall " + m_clsSipStack.m_clsDialogManager.AcceptCall(iDialogHandle));
        }
        public void ReinviteCall(int iDialogHandle, String sDisplayName, String sRemoteId, int iServerPort) { Event("ReinviteCall " + iDialogHandle); }
        public void TransferCall(int iDialogHandle, int iStatusCode) { Event("TransferCall " + iDialogHandle + " " + iStatusCode); }
        public void RecvTransferCall(int iDialogHandle, String sReferToId) { Event("RecvTransferCall " + iDialogHandle + " " + sReferToId); }
        public void MediaActive(int iDialogHandle) { Event("MediaActive " + iDialogHandle); }
        public void MediaLocalHold(int iDialogHandle) { Event("MediaLocalHold " + iDialogHandle); }
        public void MediaRemoteHold(int iDialogHandle) { Event("MediaRemoteHold " + iDialogHandle); }
        public void MediaNone(int iDialogHandle) { Event("MediaNone " + iDialogHandle); }
        public void NotAcceptableHere(int iDialogHandle) { Event("NotAcceptableHere " + iDialogHandle); }
        public void SentSms(int iStatusCode, int iMessageId, String sCallId) { Event("SentSms " + iStatusCode + " " + iMessageId); }
        public void RecvSms(String sCallerId, String sDisplayName, String sMessage) { Event("RecvSms " + sCallerId + " " + sMessage); }
        public boolean RecvNotify(String sEvent, String sStatus, String sDetail, String sForwardTo) { Event("RecvNotify " + sEvent); return true; }
    }

    /**
     * Waits up to 10 s for an event that starts with strEvent; exits 1 naming the step when none
     * comes.
     */
    static void Wait(String strStep, String strEvent) throws InterruptedException
    {
        // 200 polls of 50 ms give the 10 s limit. A match is by prefix, so "1002 StopCall" accepts
        // any handle and error code.
        for (int i = 0; i < 200; i++)
        {
            synchronized (m_clsEventList)
            {
                for (String strNext : m_clsEventList)
                {
                    if (strNext.startsWith(strEvent))
                        return;
                }
            }
            Thread.sleep(50);
        }
        System.out.println("FAILED: step '" + strStep + "': no " + strEvent + " in time");
        // The first missed step ends the JVM, so later steps never run.
        System.exit(1);
    }

    public static void main(String[] args) throws Exception
    {
        String strServerIp = args.length > 0 ? args[0] : "127.0.0.1";
        CPhone clsCaller = new CPhone("1001", strServerIp);
        CPhone clsCallee = new CPhone("1002", strServerIp);
        // Because of ||, a failed Start of the caller skips starting the callee; either failure
        // ends the run before any wait.
        if (!clsCaller.m_clsSipStack.Start() || !clsCallee.m_clsSipStack.Start())
        {
            System.out.println("FAILED: step 'start'");
            System.exit(1);
        }
        // Registration is reported through RegisterSuccess with true; the same callback with false
        // is expected again after Stop.
        Wait("register", "1001 RegisterSuccess true");
        Wait("register", "1002 RegisterSuccess true");

        // The StartCall return value is logged under the caller's name; no later wait looks for a
        // "1001 StartCall" prefix, so it cannot end one.
        clsCaller.Event("StartCall " + clsCaller.m_clsSipStack.m_clsDialogManager.StartCall(0, "1002", -1, false));
        Wait("call", "1002 RecvCall");
        Wait("answer", "1001 EstablishedCall");
        // This logs "1001 StopCall <result>", which already starts with "1001 StopCall". For that
        // reason the caller's wait below names handle 0 and code 200, so only the callback's
        // "StopCall 0 200" line ends it.
        clsCaller.Event("StopCall " + clsCaller.m_clsSipStack.m_clsDialogManager.StopCall(0));
        Wait("hang up", "1002 StopCall");
        Wait("hang up", "1001 StopCall 0 200");

        // The leading 1 comes back as the message id: the wait below expects "SentSms 200 1".
        clsCaller.m_clsSipStack.m_clsServiceManager.SendSms(1, null, new String[] { "1002" }, "Hello from 1001");
        Wait("sms", "1002 RecvSms 1001 Hello from 1001");
        Wait("sms", "1001 SentSms 200 1");

        // Stopping unregisters each phone, which is reported as RegisterSuccess false.
        clsCaller.m_clsSipStack.Stop();
        clsCallee.m_clsSipStack.Stop();
        Wait("stop", "1001 RegisterSuccess false");
        Wait("stop", "1002 RegisterSuccess false");
        System.out.println("All steps passed.");
        // System.exit ends the process even if stack threads are still alive.
        System.exit(0);
    }
}
