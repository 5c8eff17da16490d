/*
 * Keeps the client registered with the SIP server by building one REGISTER request and resending
 * it with a new CSeq and Via for each refresh, challenge or logout. CSipStackThread calls
 * ExecuteRegister at start and each time m_iRegisterTimeout runs out. The stack hands responses to
 * RecvResponse, which answers 401/407 with a resend that carries credentials, sets the refresh
 * interval from the granted expiry and may adopt the address the server saw. The stored request,
 * the CSeq counter and the login flag are shared by these paths, and CSipStackSetup fields are
 * both read and written here.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipCSeq;
import com.prinelio.sipparser.CSipCallId;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipUri;
import com.prinelio.sipparser.CSipVia;

import java.util.Vector;

public class CSipRegisterManager implements ISipStackCallBack
{
    /**
     * The single REGISTER reused across refreshes, so its Call-ID and From stay the same. It is
     * null until the first ExecuteRegister and again after a final error response, which makes the
     * next call build a new one.
     */
    private CSipMessage m_clsMessage;
    private CSipStackSetup m_clsSetup;
    private CSipStack m_clsSipStack;
    /**
     * CSeq number, raised before each send, so a resend after a challenge carries a higher CSeq
     * than the request it answers.
     */
    private int m_iSeq = 0;
    private ISipRegisterCallBack m_clsCallBack;    
    /**
     * Cleared by each ExecuteRegister and set only by a 200 or a final error, so IsRecvResponse
     * tells whether the last REGISTER got a final answer.
     */
    private boolean m_bRecvResponse = false;
    /**
     * Login state as reported to the callback. It changes only on a 200 that flips it or on an
     * error, which keeps refresh 200s from firing RegisterSuccess again.
     */
    private boolean m_bLogin = false;
    CSipRegisterManager(CSipStack clsSipStack)
    {
        m_clsSipStack = clsSipStack;
        // With a null stack nothing is registered and m_clsSetup stays null, so ExecuteRegister
        // then returns true without sending.
        if (m_clsSipStack != null){
            m_clsSipStack.AddCallBack(this);
            m_clsSetup = m_clsSipStack.m_clsSetup;
        }
    }
    
    public void SetCallBack(ISipRegisterCallBack clsCallBack)
    {
        m_clsCallBack = clsCallBack;
    }
    public boolean RecvRequest(CSipMessage clsMessage)
    {
        // No request is handled here; false is returned for every one.
        return false; 
    }

    public boolean RecvResponse(CSipMessage clsMessage) 
    {
        // Only REGISTER responses are handled; false marks any other response as not consumed
        // here.
        if (clsMessage.IsMethod("REGISTER") == false)
            return false;
        switch (clsMessage.m_iStatusCode){ 
            case 200:
                m_bRecvResponse = true;
                ReWriteContact(clsMessage);
                m_clsSetup.m_clsServerInfo = clsMessage.m_clsServerInfo;
                // A 200 from a server whose info says it is disabled is reported as an error, and
                // a logout REGISTER follows, unless the 200 answers the logout itself.
                if (m_clsSetup.m_clsServerInfo.m_bEnabled == false){
                    m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
                    if (IsLoginMessage())
                        Logout();
                    return true;
                }
                // The granted expiry is halved to set the refresh interval that CSipStackThread
                // reads. An Expires header wins over the Contact expires parameter. Example:
                // Expires 3600 makes the thread re-register 1800 s later. A non-numeric Contact
                // value makes Integer.parseInt throw.
                if (clsMessage.m_iExpires > -1){
                    m_clsSetup.m_iRegisterTimeout = clsMessage.m_iExpires/2;
                }else if (clsMessage.m_clsContactList != null){
                    CSipFrom clsContact = clsMessage.m_clsContactList.get(0);
                    if (clsContact != null){
                        String strExpires = clsContact.SelectPramemter("expires");
                        if (strExpires != null){
                            m_clsSetup.m_iRegisterTimeout = Integer.parseInt(strExpires)/2;
                        }
                    }
                }
                // RegisterSuccess fires only on a change of state. The first 200 to a login flips
                // m_bLogin to true, and refresh 200s stay silent. The 200 to an Expires 0 request
                // flips it back and reports a logout.
                if (m_clsCallBack != null){
                    boolean bExecuteCallBack = false;
                    if (this.IsLoginMessage()){
                        if (m_bLogin == false){
                            bExecuteCallBack = true;
                            m_bLogin = true;
                        }
                    }else{
                        if (m_bLogin == true){
                            bExecuteCallBack = true;
                            m_bLogin = false;
                        }
                    }
                    if (bExecuteCallBack){
                        m_clsCallBack.RegisterSuccess(this.IsLoginMessage(), clsMessage.m_iStatusCode);
                    }
                }
                break;
            case 401:
            case 407:   
                // A challenge with no stored request has nothing to resend and is ignored.
                if (m_clsMessage == null)
                    break;
                m_clsSetup.m_clsServerInfo = clsMessage.m_clsServerInfo;
                if (m_clsSetup.m_clsServerInfo.m_bEnabled == false){
                    m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
                    return true;
                }
                // If the rejected request already carried credentials, they were refused, so the
                // error is reported instead of resending. This stops an endless challenge loop.
                if (m_clsMessage.m_clsAuthorizationList != null || m_clsMessage.m_clsProxyAuthorizationList != null){
                    m_bLogin = false;
                    m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
                }else{
                    // Otherwise the stored request is resent with credentials that CSipAuthUtility
                    // builds from this challenge.
                    ReWriteContact(clsMessage);
                    ExecuteRegister(clsMessage,true);
                }
                break;
            // A 100 Trying changes no state.
            case 100:
                break;
            default:
                // Any other status is a final failure. Dropping m_clsMessage makes the next
                // ExecuteRegister build a new request from setup.
                if (m_clsCallBack != null){
                    m_clsCallBack.RegisterError(IsLoginMessage(), clsMessage.m_iStatusCode);
                }
                m_bRecvResponse = true;
                m_clsMessage = null;
                m_bLogin = false;
                break;
        }
        return true;
    }
    boolean IsLogin()
    {
        return m_bLogin;
    }
    void SetLogout()
    {
        m_bLogin = false;
    }
    /**
     * A stored request with Expires above zero is a login. Expires 0, as sent by Logout, or no
     * stored request counts as logout.
     */
    private boolean IsLoginMessage()
    {
        if (m_clsMessage == null)
            return false;
        if (m_clsMessage.m_iExpires > 0)
            return true;
        return false;
    }
    boolean Logout()
    {
        // Period 0 goes into the request's Expires, which asks the server to remove the binding.
        // It stays 0, so later refreshes by the thread also send Expires 0.
        m_clsSetup.m_iRegisterPeriod = 0;
        return ExecuteRegister(null,true);
    }
    boolean IsRecvResponse()
    {
        return m_bRecvResponse;
    }
    /**
     * clsResponse is the 401/407 challenge to answer, or null for a plain send. bSendStatusInfo
     * decides whether the setup's status text goes into the reused request. Returns false only
     * when a CSeq or Via cannot be created for the reused request.
     */
    boolean ExecuteRegister(CSipMessage clsResponse,boolean bSendStatusInfo)
    {
        m_bRecvResponse = false;
        // The first call builds the request, and its status info is not set here whatever
        // bSendStatusInfo says.
        if (m_clsMessage == null){
            if (m_clsSetup == null)
                return true;
            m_clsMessage = CreateRegisterMessage();
            if (m_clsMessage != null){
                m_clsSipStack.SendMessage(m_clsMessage);
            }
        }else{
            m_iSeq ++;
            m_clsMessage.m_clsCSeq = CSipCSeq.Create(m_iSeq,"REGISTER");
            if (m_clsMessage.m_clsCSeq == null)
                return false;
            // The old Via and credentials are removed, so the resend gets a newly created Via and
            // only the authorization for the current challenge.
            m_clsMessage.m_clsViaList.clear();
            m_clsMessage.m_clsAuthorizationList = null;
            m_clsMessage.m_clsProxyAuthorizationList = null;
            // Expires follows m_iRegisterPeriod at each send, so a Logout that set it to 0 takes
            // effect on the reused request.
            m_clsMessage.m_iExpires = m_clsSetup.m_iRegisterPeriod;
            if (bSendStatusInfo){
                m_clsMessage.m_strStatusInfo = m_clsSetup.m_strStatusInfo;
            }else{
                m_clsMessage.m_strStatusInfo = null;
            }
            CSipVia clsVia = CSipVia.Create("UDP",m_clsSetup.m_strLocalIp,m_clsSetup.m_iLocalSipPort);       
            if (clsVia == null)
                return false;
            m_clsMessage.m_clsViaList.add(clsVia);
            if (clsResponse != null)
                CSipAuthUtility.AddAuthorization(m_clsSetup,m_clsMessage,clsResponse);
            m_clsSipStack.SendMessage(m_clsMessage);
        }
        return true;
    }
    /**
     * Reads the received and rport parameters on the top Via of the response, which give the
     * address and port the server saw the request come from.
     */
    private void ReWriteContact(CSipMessage clsMessage)
    {
        if (clsMessage.m_clsViaList == null)
            return;
        CSipVia clsVia = clsMessage.m_clsViaList.get(0);
        if (clsVia != null){
            String strPort = clsVia.SelectPramemter("rport");
            String strIp = clsVia.SelectPramemter("received");
            if (strPort != null && strIp != null){
                // When the server saw exactly the local address and port, the CRLF keepalive in
                // CSipStackThread is switched off by setting its period to 0.
                if (m_clsSetup.m_iLocalSipPort == Integer.parseInt(strPort) 
                 && m_clsSetup.m_strLocalIp.equals(strIp)== true){
                    m_clsSetup.m_iSipPingPeriod = 0;
                }
            }
        }
        // The seen address is adopted only when rewriting is enabled in setup.
        if (m_clsSetup.m_bReWriteContact == false)
            return;

        clsVia = clsMessage.m_clsViaList.get(0);
        if (clsVia != null){
            String strPort = clsVia.SelectPramemter("rport");
            String strIp = clsVia.SelectPramemter("received");
            if (strPort != null && strIp != null){
                if (m_clsSetup.m_iLocalSipPort == Integer.parseInt(strPort) 
                 && m_clsSetup.m_strLocalIp.equals(strIp)== true){
                    m_clsSetup.m_iSipPingPeriod = 0;
                }
                // Later Vias and Contacts use the seen address. Example: local port 5060 with
                // rport 40000 sets m_iLocalSipPort to 40000, and the stored request's Contact is
                // rebuilt with it before the next send.
                m_clsSetup.m_strLocalIp = strIp;
                m_clsSetup.m_iLocalSipPort = Integer.parseInt(strPort);
                CSipFrom clsContact = CSipFrom.Create("sip",m_clsSetup.m_strUserId,m_clsSetup.m_strLocalIp,m_clsSetup.m_iLocalSipPort);
                if (clsContact == null)
                    return;
                m_clsMessage.m_clsContactList.clear();
                m_clsMessage.m_clsContactList.add(clsContact);
            }
        }
    }
    /**
     * Builds the first REGISTER from setup: a Request-URI of the SIP domain, From and To of the
     * user in that domain, Expires from m_iRegisterPeriod and a Contact at the local address.
     * Returns null if a checked part cannot be created.
     */
    private CSipMessage CreateRegisterMessage()
    {
        CSipMessage clsMessage = new CSipMessage();
        clsMessage.m_strSipMethod = "REGISTER";
        clsMessage.m_strSipVersion = "SIP/2.0";
        clsMessage.m_clsReqUri = CSipUri.Create("sip",m_clsSetup.m_strSipDomain);
        if (clsMessage.m_clsReqUri == null)
            return null;
        // The shared counter is raised here too, so CSeq keeps rising when the request is rebuilt
        // after a final error.
        m_iSeq++;
        clsMessage.m_clsCSeq = CSipCSeq.Create(m_iSeq,"REGISTER");
        if (clsMessage.m_clsCSeq == null)
            return null;
        CSipVia clsVia = CSipVia.Create("UDP",m_clsSetup.m_strLocalIp,m_clsSetup.m_iLocalSipPort);       
        if (clsVia == null)
            return null;
        clsMessage.m_clsViaList = new Vector<CSipVia>();
        if (clsMessage.m_clsViaList == null)
            return null;
        clsMessage.m_clsViaList.add(clsVia);
        clsMessage.m_clsFrom = CSipFrom.Create("sip",m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain,true);
        clsMessage.m_clsTo = CSipFrom.Create("sip",m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain,false);
        clsMessage.m_clsCallId = CSipCallId.Create(m_clsSetup.m_strLocalIp);
        clsMessage.m_iExpires = m_clsSetup.m_iRegisterPeriod;
        CSipFrom clsContact = CSipFrom.Create("sip",m_clsSetup.m_strUserId,m_clsSetup.m_strLocalIp,m_clsSetup.m_iLocalSipPort);
        if (clsContact == null)
            return null;
        clsMessage.m_clsContactList = new Vector<CSipFrom>();
        if (clsMessage.m_clsContactList == null)
            return null;
        clsMessage.m_clsContactList.add(clsContact);
        return clsMessage;
    }
}
