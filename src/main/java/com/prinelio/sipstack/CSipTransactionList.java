/*
 * Tracks sent requests until they are answered and resends them on a fixed schedule. Insert stores
 * a request's text under a key made from its top Via branch and CSeq, and Delete removes the entry
 * when a message with the same key arrives. Execute, given a time in milliseconds, resends due
 * entries, and once the schedule runs out it feeds a synthesized 408 back through
 * CSipStack.RecvMessage. The list is guarded by this object's lock, while sends and the 408
 * delivery happen after the lock is released.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipVia;

import java.util.Vector;

class CSipTransactionList
{   
    protected static final int m_iMaxICTReSendCount = 11;
    /**
     * Offsets in ms from the first send; entry k is when step k+1 is due. Example: resends go at
     * 0.5, 1.5 and 3.5 s and so on up to 31.5 s, then the 408 comes at 32 s.
     */
    protected static final int[] m_arrICTReSendTime = new int[m_iMaxICTReSendCount];
    static {     
    	m_arrICTReSendTime[0] = 500;
    	m_arrICTReSendTime[1] = 1500;
    	m_arrICTReSendTime[2] = 3500;
    	m_arrICTReSendTime[3] = 7500;
    	m_arrICTReSendTime[4] = 11500;
    	m_arrICTReSendTime[5] = 15500;
    	m_arrICTReSendTime[6] = 19500;
    	m_arrICTReSendTime[7] = 23500;
    	m_arrICTReSendTime[8] = 27500;
    	m_arrICTReSendTime[9] = 31500;
    	m_arrICTReSendTime[10] = 32000;
    } 
    protected CSipStack m_clsSipStack;
    /**
     * One request sent and not yet answered: its text, the time of its first send and the resends
     * so far.
     */
    private static class CSipTransaction
    {
        String m_strKey;
        String m_strText;
        long m_iStartTime;
        int m_iReSendCount = 0;
    }
    private Vector<CSipTransaction> m_clsList = new Vector<CSipTransaction>();

    CSipTransactionList(CSipStack clsSipStack)
    {
        m_clsSipStack = clsSipStack;
    }

    synchronized void Insert(CSipMessage clsRequest, String strText, long iTime)
    {
        CSipTransaction clsTransaction = new CSipTransaction();
        clsTransaction.m_strKey = GetKey(clsRequest);
        clsTransaction.m_strText = strText;
        clsTransaction.m_iStartTime = iTime;
        // Removing any entry with the same key first keeps one entry per key, so inserting a
        // resent request restarts its schedule.
        Delete(clsRequest);
        m_clsList.add(clsTransaction);
    }

    /**
     * Ends the entry with the key of a response or an ACK.
     */
    synchronized void Delete(CSipMessage clsMessage)
    {
        String strKey = GetKey(clsMessage);
        m_clsList.removeIf(clsTransaction -> clsTransaction.m_strKey.equals(strKey));
    }

    /**
     * Resends an entry at each of the first ten offsets; at the last one it drops the entry and
     * hands the callbacks a 408 of the request, as if it had arrived.
     */
    void Execute(long iTime)
    {
        Vector<String> clsReSendList = new Vector<String>();
        Vector<CSipMessage> clsTimeoutList = new Vector<CSipMessage>();
        synchronized (this)
        {
            // Iterates a copy so that entries can be removed from m_clsList inside the loop.
            for (CSipTransaction clsTransaction : new Vector<CSipTransaction>(m_clsList))
            {
                // Each call advances an entry by at most one step, so a late call fires one
                // resend, not several.
                if (iTime < clsTransaction.m_iStartTime + m_arrICTReSendTime[clsTransaction.m_iReSendCount])
                    continue;
                clsTransaction.m_iReSendCount++;
                if (clsTransaction.m_iReSendCount < m_iMaxICTReSendCount)
                {
                    clsReSendList.add(clsTransaction.m_strText);
                }
                else
                {
                    m_clsList.remove(clsTransaction);
                    CSipMessage clsRequest = new CSipMessage();
                    // Only the text is kept, so the 408 is built from that text parsed back into a
                    // message.
                    clsRequest.Parse(clsTransaction.m_strText);
                    clsTimeoutList.add(clsRequest.CreateResponse(408, null));
                }
            }
        }
        // Sending and delivery happen outside the lock, so code reached through RecvMessage runs
        // without it and other threads can Insert or Delete in the meantime.
        for (String strText : clsReSendList)
            m_clsSipStack.SendText(strText);
        for (CSipMessage clsResponse : clsTimeoutList)
            m_clsSipStack.RecvMessage(clsResponse);
    }
    /**
     * Branch prefix defined by RFC 3261; only branches that start with it form a key.
     */
    static String m_strViaPrefix = "z9hG4bK";
    /**
     * Example: branch z9hG4bKxy with a CSeq gives xy, a space and the CSeq text. An ACK gives xy,
     * its number and INVITE, so it matches the INVITE's entry. A missing or unprefixed branch
     * falls back to the Call-ID.
     */
    protected static String GetKey(CSipMessage clsMessage)
    {
        StringBuffer clsKey = new StringBuffer();
        if (clsMessage.m_clsViaList != null && clsMessage.m_clsViaList.size()>0)
        {
            CSipVia clsVia = clsMessage.m_clsViaList.get(0);
            String strBranch = clsVia.SelectPramemter("branch");
            if (strBranch!=null && strBranch.startsWith(m_strViaPrefix))
            {
                clsKey.append(strBranch.substring(m_strViaPrefix.length()));
                if (clsMessage.m_clsCSeq != null)
                {
                    clsKey.append(' ');                    
                    String strMethod = clsMessage.GetMethod();
                    if (strMethod.equals("ACK"))
                    {
                        clsKey.append(clsMessage.m_clsCSeq.m_iDigit);
                        clsKey.append(' ');
                        clsKey.append("INVITE");
                    }
                    else
                        clsKey.append(clsMessage.m_clsCSeq.toString());
                }
            }
        }
        if (clsKey.length()==0 && clsMessage.m_clsCallId != null)
            clsKey.append(clsMessage.m_clsCallId.toString());
        return clsKey.toString();
    }    
}
