package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipVia;

class CSipTransactionList
{   
    /**
     * Gaps between entries double from 1000 to 4000 ms, stay at 4000, and end with a 500 step.
     */
    protected static final int m_iMaxICTReSendCount = 11;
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
     * Branches without this prefix give no branch key, and the Call-ID is used instead.
     */
    static String m_strViaPrefix = "z9hG4bK";
    /**
     * Key is the branch minus its prefix, then the CSeq. An ACK is keyed as "n INVITE", so branch
     * z9hG4bKabc with an ACK of CSeq 5 gives "abc 5 INVITE".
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
                // 7 is the length of the prefix.
                clsKey.append(strBranch.substring(7));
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
