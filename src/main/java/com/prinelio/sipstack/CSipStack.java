package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Vector;

/**
 * Starts the stack: keeps the setup, creates the managers, binds the UDP socket, runs
 * CSipStackThread, and sends every message to the SIP server and hands what it receives to the
 * callbacks.
 */
public class CSipStack
{
    public CSipStackSetup m_clsSetup;
    public IRtpFactory m_clsRtpFactory;
    public ISipLog m_clsSipLog;
    public CSipRegisterManager m_clsRegisterManager;
    public CSipDialogManager m_clsDialogManager;
    public CSipServiceManager m_clsServiceManager;
    private Vector<ISipStackCallBack> m_clsCallBackList = new Vector<ISipStackCallBack>();
    private CSipTransactionList m_clsTransactionList = new CSipTransactionList(this);
    private DatagramChannel m_clsChannel;
    private CSipStackThread m_clsThread;
    private ByteBuffer m_clsRecvBuffer = ByteBuffer.allocate(65536);

    /**
     * The managers are created, and so asked, in this order: the dialog manager must see an
     * in-dialog NOTIFY before the service manager, which claims every NOTIFY. The setup is
     * checked first, so the dialog manager reads the corrected RTP range.
     */
    public CSipStack(CSipStackSetup clsSetup)
    {
        m_clsSetup = clsSetup;
        m_clsSetup.Check();
        m_clsRegisterManager = new CSipRegisterManager(this);
        m_clsDialogManager = new CSipDialogManager(this);
        m_clsServiceManager = new CSipServiceManager(this);
    }

    /**
     * Binds UDP on m_iLocalUdpPort (0: any free port) and starts the stack thread, whose first
     * pass sends the REGISTER.
     */
    public boolean Start()
    {
        if (m_clsSetup.Check() == false)
            return false;
        try
        {
            m_clsChannel = DatagramChannel.open();
            m_clsChannel.bind(new InetSocketAddress(m_clsSetup.m_iLocalUdpPort));
            m_clsChannel.configureBlocking(false);
            m_clsSetup.m_iLocalSipPort = ((InetSocketAddress)m_clsChannel.getLocalAddress()).getPort();
        }
        catch (IOException e)
        {
            Close();
            return false;
        }
        m_clsThread = new CSipStackThread(this);
        m_clsThread.start();
        return true;
    }

    /**
     * Unregisters when logged in and waits for the answer up to m_iConnectionTimeout ms, then
     * stops the thread and closes the socket.
     */
    public void Stop()
    {
        if (m_clsRegisterManager.IsLogin())
        {
            m_clsRegisterManager.Logout();
            long iEndTime = new Date().getTime() + m_clsSetup.m_iConnectionTimeout;
            while (m_clsRegisterManager.IsRecvResponse() == false && new Date().getTime() < iEndTime)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
        m_clsRegisterManager.SetLogout();
        if (m_clsThread != null)
        {
            m_clsThread.SetStop();
            m_clsThread.interrupt();
            try
            {
                m_clsThread.join();
            }
            catch (InterruptedException e)
            {
            }
            m_clsThread = null;
        }
        Close();
    }

    private void Close()
    {
        try
        {
            if (m_clsChannel != null)
                m_clsChannel.close();
        }
        catch (IOException e)
        {
        }
        m_clsChannel = null;
    }

    public void AddCallBack(ISipStackCallBack clsCallBack)
    {
        m_clsCallBackList.add(clsCallBack);
    }

    /**
     * Every message, responses too, goes to the SIP server. Requests other than ACK enter the
     * transaction list, and an ACK ends the entry of its key.
     */
    public boolean SendMessage(CSipMessage clsMessage)
    {
        if (clsMessage == null)
            return false;
        if (clsMessage.m_strSipMethod != null)
            clsMessage.m_iMaxForwards = CSipStackDefine.m_iMaxForward;
        clsMessage.m_strUserAgent = CSipStackDefine.m_strUserAgent;
        String strText = clsMessage.toString();
        if (m_clsSipLog != null)
            m_clsSipLog.SendLog(strText);
        if (clsMessage.IsMethod("ACK"))
            m_clsTransactionList.Delete(clsMessage);
        else if (clsMessage.m_strSipMethod != null)
            m_clsTransactionList.Insert(clsMessage, strText, new Date().getTime());
        return SendText(strText);
    }

    boolean SendText(String strText)
    {
        DatagramChannel clsChannel = m_clsChannel;
        if (clsChannel == null)
            return false;
        try
        {
            clsChannel.send(ByteBuffer.wrap(strText.getBytes(StandardCharsets.UTF_8)),
                    new InetSocketAddress(m_clsSetup.m_strSipServerIp, m_clsSetup.m_iSipServerPort));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Takes every datagram waiting, without blocking, and hands each parsed message to the
     * callbacks; then the transaction list's pass.
     */
    void Execute(long iTime)
    {
        ByteBuffer clsBuffer = m_clsRecvBuffer;
        while (m_clsChannel != null)
        {
            clsBuffer.clear();
            try
            {
                if (m_clsChannel.receive(clsBuffer) == null)
                    break;
            }
            catch (IOException e)
            {
                break;
            }
            String strText = new String(clsBuffer.array(), 0, clsBuffer.position(), StandardCharsets.UTF_8);
            if (m_clsSipLog != null)
                m_clsSipLog.RecvLog(strText);
            CSipMessage clsMessage = new CSipMessage();
            if (clsMessage.Parse(strText) == -1)
                continue;
            if (clsMessage.m_strSipMethod == null)
                m_clsTransactionList.Delete(clsMessage);
            RecvMessage(clsMessage);
        }
        m_clsTransactionList.Execute(iTime);
    }

    /**
     * Asks the callbacks in order until one returns true.
     */
    void RecvMessage(CSipMessage clsMessage)
    {
        for (ISipStackCallBack clsCallBack : new Vector<ISipStackCallBack>(m_clsCallBackList))
        {
            boolean bDone = clsMessage.m_strSipMethod != null ? clsCallBack.RecvRequest(clsMessage) : clsCallBack.RecvResponse(clsMessage);
            if (bDone)
                break;
        }
    }
}
