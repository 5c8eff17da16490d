/*
 * Builds a SIP MESSAGE request that carries text from the caller to one callee or to a list of
 * callees. CreateMessage takes a missing caller from the setup's SMS id and a missing callee from
 * the first list entry, then builds the headers from CSipStackSetup. A list of callees switches
 * the body to an XML document that names every target; otherwise the text goes as text/plain.
 * EscapeXml protects the values placed in that XML.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipCSeq;
import com.prinelio.sipparser.CSipCallId;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipUri;
import com.prinelio.sipparser.CSipVia;

import java.util.Vector;

class CSipSms 
{
    int m_iId;
    public String m_strCaller;
    public String m_strCallee;
    /**
     * When set, the body becomes XML with one targetmember per entry, and the request goes to the
     * first entry unless m_strCallee is already set.
     */
    public String[] m_arrCallee;
    public String m_strSms;  
    /**
     * CSeq counter shared by every CSipSms object, raised each time CreateMessage gets past the
     * Request-URI.
     */
    static int m_iLocalSeq = 0;

    // escapes text placed inside an XML attribute value; null stays null
    private static String EscapeXml(String strText)
    {
        if (strText == null)
            return null;
        StringBuilder clsResult = new StringBuilder();
        for (int i = 0; i < strText.length(); i++){
            char c = strText.charAt(i);
            // Example: a&b becomes a&amp;b, so message text cannot close the attribute or open a
            // tag.
            switch (c){
                case '&': clsResult.append("&amp;"); break;
                case '<': clsResult.append("&lt;"); break;
                case '>': clsResult.append("&gt;"); break;
                case '"': clsResult.append("&quot;"); break;
                case '\'': clsResult.append("&apos;"); break;
                default: clsResult.append(c); break;
            }
        }
        return clsResult.toString();
    }

    /**
     * Returns null when there is no callee at all or when a header part cannot be created. Filling
     * m_strCaller and m_strCallee writes back to this object, so a later call keeps those values.
     */
    CSipMessage CreateMessage(CSipStackSetup clsSetup)
    {
        if (m_strCaller == null || m_strCaller.length() == 0)
            m_strCaller = clsSetup.m_strSmsId;
        if (m_strCallee == null){
            if (m_arrCallee == null || m_arrCallee.length == 0)
                return null;
            // Only the first list entry goes into the Request-URI and To; the other entries are
            // reached through the XML body.
            m_strCallee = m_arrCallee[0];
        }
        CSipMessage clsMessage = new CSipMessage();
        clsMessage.m_strSipMethod = "MESSAGE";
        clsMessage.m_strSipVersion = "SIP/2.0";
        clsMessage.m_clsReqUri = CSipUri.Create("sip",m_strCallee,clsSetup.m_strSmsDomain);
        if (clsMessage.m_clsReqUri == null)
            return null;
        m_iLocalSeq++;
        clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq,"MESSAGE");
        if (clsMessage.m_clsCSeq == null)
            return null;
        CSipVia clsVia = CSipVia.Create("UDP",clsSetup.m_strLocalIp,clsSetup.m_iLocalSipPort);        
        if (clsVia == null)
            return null;
        clsMessage.m_clsViaList = new Vector<CSipVia>();
        if (clsMessage.m_clsViaList == null)
            return null;
        clsMessage.m_clsViaList.add(clsVia);
        clsMessage.m_clsFrom = CSipFrom.Create("sip",clsSetup.m_strDisplayName, m_strCaller, clsSetup.m_strSmsDomain,true);
        if (clsMessage.m_clsFrom == null)
            return null;
        clsMessage.m_clsTo = CSipFrom.Create("sip",m_strCallee, clsSetup.m_strSmsDomain,false);
        if (clsMessage.m_clsTo == null)
            return null;
        clsMessage.m_clsCallId = CSipCallId.Create(clsSetup.m_strLocalIp);
        if (clsMessage.m_clsCallId == null)
            return null;
        CSipFrom clsContact = CSipFrom.Create("sip",clsSetup.m_strUserId,clsSetup.m_strLocalIp,clsSetup.m_iLocalSipPort);
        if (clsContact == null)
            return null;
        clsMessage.m_clsContactList = new Vector<CSipFrom>();
        if (clsMessage.m_clsContactList == null)
            return null;
        clsMessage.m_clsContactList.add(clsContact);
        // Every entry of the list is named in the body, including the first one used in the
        // Request-URI.
        if (m_arrCallee != null){
            clsMessage.m_clsContentType = CSipContentType.Create("application","xnpim+xml");
            if (clsMessage.m_clsContentType == null)
                return null;
            StringBuffer clsBuffer = new StringBuffer();
            clsBuffer.append("<msgbody>\r\n");
            clsBuffer.append("<sendMessage userid=\""+EscapeXml(m_strCaller)+"@"+EscapeXml(clsSetup.m_strSmsDomain)+"\" senderphonenum=\""+EscapeXml(m_strCaller)+"\" " +
                    "servicetype=\"3\" displayname=\""+EscapeXml(clsSetup.m_strDisplayName)+"\" subject=\"\" "+
                    "context=\""+EscapeXml(m_strSms)+"\">\r\n");
            for(int i=0;i<m_arrCallee.length;i++){
                clsBuffer.append("<targetmember phonenum=\""+EscapeXml(m_arrCallee[i])+"\"></targetmember>\r\n");
            }
            clsBuffer.append("</sendMessage>\r\n");
            clsBuffer.append("</msgbody>\r\n");
            clsBuffer.append("\r\n");
            clsMessage.m_strBody = clsBuffer.toString();
            clsMessage.m_iContentLength = clsMessage.m_strBody.length();
            return clsMessage;
        }
        // Without a list the body is the raw text, so m_strSms must be non-null because its length
        // is taken.
        clsMessage.m_clsContentType = CSipContentType.Create("text","plain");
        if (clsMessage.m_clsContentType == null)
            return null;
        clsMessage.m_strBody = m_strSms;
        clsMessage.m_iContentLength = clsMessage.m_strBody.length();
        return clsMessage;
    }
}
