/*
 * Manages SIP call dialogs for a fixed number of call slots, where the slot index is the call id
 * the application uses. Public methods take a slot, check it with CheckValidCallId, look up its
 * dialog by Call-ID, build and send requests or responses through the stack, and report outcomes
 * to the single registered ISipDialogCallBack. The stack delivers incoming traffic through
 * RecvRequest and RecvResponse, which find the slot by scanning m_arrCall for the message's
 * Call-ID. Three structures must agree: m_clsMap (Call-ID to dialog), m_arrCall (slot to Call-ID)
 * and m_lCall (slot fill time), and DeleteCall clears all three and closes the RTP session. RTP
 * ports come from a shared cursor that CreateRtp advances under synchronization, inside the range
 * set from the stack setup at construction.
 */
package com.prinelio.sipstack;

import com.prinelio.sdpparser.CSdp;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipHeader;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipParameter;
import com.prinelio.sipparser.CSipReason;
import com.prinelio.sipparser.CSipStatusLine;
import com.prinelio.sipparser.CSipUtility;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Vector;

/**
 * Registers itself with the stack in the constructor. Every public call method returns 0 on
 * success, or one of the constants below.
 */
public class CSipDialogManager implements ISipStackCallBack
{	
	/**
	 * General failure codes whose meaning depends on the method returning them; for example
	 * ERROR_CALL_1 means not logged in for StartCall but no dialog for the slot elsewhere.
	 */
	public static final int ERROR_CALL_1 = 1;
	public static final int ERROR_CALL_2 = 2;
	public static final int ERROR_CALL_3 = 3;
	public static final int ERROR_CALL_4 = 4;
	public static final int ERROR_CALL_5 = 5;
	public static final int ERROR_CALL_6 = 6;
	
	/**
	 * Codes returned by CheckValidCallId: 11 for an index outside 0 to m_iMaxCall-1, 12 for an
	 * in-range slot that holds no call.
	 */
	public static final int ERROR_VALIDCALLID_1 = 11;
	public static final int ERROR_VALIDCALLID_2 = 12;
	
	private CSipStack							m_clsSipStack;			// SipStackBody		stack body
	/**
	 * Dialogs keyed by the Call-ID text from GetKey; an entry is reachable by the public methods
	 * only while some slot in m_arrCall holds its key.
	 */
	private HashMap<String,CSipDialog>			m_clsMap				= new HashMap<String,CSipDialog>();
	private ISipDialogCallBack					m_clsCallBack;
	/**
	 * Slot index to Call-ID key; null marks a free slot and is what RecvRequest looks for when
	 * placing a new incoming call.
	 */
	private String[]							m_arrCall				= new String[CSipStackDefine.m_iMaxCall];
	/**
	 * Millisecond time each slot was filled, 0 when free; StartCall uses it to decide whether an
	 * occupied slot may be reclaimed.
	 */
	private long[]								m_lCall					= new long[CSipStackDefine.m_iMaxCall];
	/**
	 * Taken from the stack in the constructor and read for local ids, domain, server port,
	 * charset, DTMF mode and SRTP settings.
	 */
	public CSipStackSetup							m_clsSetup;				// Stack Setup

	//////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////

	CSipDialogManager(CSipStack clsSipStk)
	{
		// A null stack registers nothing and leaves m_clsSetup null, so the port range keeps its
		// field defaults of 4000 to 4100.
		m_clsSipStack = clsSipStk;
		if(m_clsSipStack != null)
		{
			m_clsSipStack.AddCallBack(this);
			m_clsSetup = m_clsSipStack.m_clsSetup;
			
			// A range that SetRtpPortRange rejects is ignored silently and the defaults stay in
			// force.
			SetRtpPortRange(m_clsSetup.m_iRtpStartPort, m_clsSetup.m_iRtpEndPort);
		}
	}

	/**
	 * Places an outgoing call in slot iCallId. An occupied slot is not refused here; only a slot
	 * filled more than 3000 ms ago is deleted first. A non-negative iNotifyCallId names a live
	 * call that receives a NOTIFY for each INVITE response of this call, as RecvResponse shows.
	 */
	public int StartCall(int iCallId, String strCallee, int iNotifyCallId, boolean bConference)
	{
		if(!m_clsSipStack.m_clsRegisterManager.IsLogin())
			return ERROR_CALL_1;
		
		if(iCallId >= CSipStackDefine.m_iMaxCall)
			return ERROR_CALL_2;
		
		if(m_arrCall[iCallId] != null && m_arrCall[iCallId].length() > 0
				&& m_lCall[iCallId] != 0)
		{
			long lNow = new java.util.Date().getTime();
			// Example: a slot filled at time 10000 is deleted when StartCall runs at 13001, which
			// closes its RTP session and drops its map entry.
			if(lNow - m_lCall[iCallId] > 3000)
			{
				DeleteCall(iCallId);
			}
		}
		
		// -1 means no notify target; any other value must name a live slot, or its
		// CheckValidCallId code is returned before anything is opened.
		if(iNotifyCallId >= 0)
		{
			int iRet = CheckValidCallId(iNotifyCallId);
			if(iRet != 0)
				return iRet;
		}
		
		CSipDialog clsDialog = new CSipDialog();
		clsDialog.m_strLocalId = m_clsSetup.m_strUserId;
		clsDialog.m_strRemoteId = strCallee;
		clsDialog.m_iNotifyCallId = iNotifyCallId;
		// Without an RTP factory no session is opened and the dialog simply records port 4000.
		if(m_clsSipStack.m_clsRtpFactory != null)
		{
			if(!CreateRtp(clsDialog))
			{
				return ERROR_CALL_5;
			}
		}
		else
		{
			clsDialog.m_iLocalRtpPort = 4000;
		}
		
		// When the INVITE cannot be built, the RTP session opened above is closed here, because
		// the dialog is not yet stored and DeleteCall would not find it.
		CSipMessage clsReq = clsDialog.CreateInviteMessage(m_clsSetup, bConference);
		if(clsReq == null)
		{
			if(clsDialog.m_clsRtp != null)
				m_clsSipStack.m_clsRtpFactory.Close(clsDialog.m_clsRtp);
			return ERROR_CALL_6;
		}
		
		// Responses are matched back through this Call-ID, both in the map and in the slot array
		// filled just below.
		String strKey = GetKey(clsReq);
		m_clsMap.put(strKey, clsDialog);
		
		m_clsSipStack.SendMessage(clsReq);

		m_arrCall[iCallId] = strKey;
		m_lCall[iCallId] = new java.util.Date().getTime();
		
		if(m_clsSipStack.m_clsSipLog != null)
			m_clsSipStack.m_clsSipLog.DebugLog("StartCall(" + iCallId + ", " + strCallee + ") strKey=" + strKey);
		
		// A send key present on the dialog after building the INVITE turns on outgoing encryption,
		// ARIA when the setup mode is ARIA (case-insensitive) and SRTP otherwise.
		if(clsDialog.m_strSrtpSendKey != null)
		{
			if(m_clsSipStack.m_clsRtpFactory != null)
			{
				if(m_clsSetup.m_strSRTPMode.equalsIgnoreCase("ARIA"))
					m_clsSipStack.m_clsRtpFactory.EnableARIASend(clsDialog.m_clsRtp, clsDialog.m_strSrtpSendKey);				
				else
					m_clsSipStack.m_clsRtpFactory.EnableSRTPSend(clsDialog.m_clsRtp, clsDialog.m_strSrtpSendKey);
			}
		}
		
		return 0;
	}
	
	/**
	 * Ends a call in the way its state allows: BYE once established (200), CANCEL for an outgoing
	 * call still in 1xx, 603 for an incoming call still ringing, and a local delete when no
	 * response was ever seen (status 0). Other status values send nothing and return 0.
	 */
	public int StopCall(int iCallId)
	{
		int iRet = CheckValidCallId(iCallId);
		// An empty slot is still reported to the callback as 603 and cleared before code 12 is
		// returned; an out-of-range id only returns 11.
		if(iRet == ERROR_VALIDCALLID_2)
		{
			if(m_clsCallBack != null)
			{
				m_clsCallBack.StopCall(iCallId, 603);
			}
			DeleteCall(iCallId);
		}
		
		if(iRet != 0)
			return iRet;
		
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return ERROR_CALL_1;
		}
		
		// BYE leaves the slot in place; RecvResponse deletes it when any BYE response arrives.
		if(clsDialog.m_iStatusCode == 200)
		{
			CSipMessage clsReq = clsDialog.CreateMessage(m_clsSetup, "BYE", true, true);
			m_clsSipStack.SendMessage(clsReq);
		}
		else if(clsDialog.m_iStatusCode >= 100 && clsDialog.m_iStatusCode < 200)
		{
			// StartCall never sets m_clsInviteMessage and RecvRequest does, so null marks an
			// outgoing call. It is cancelled, and the slot stays until the INVITE's final response
			// or a 408 to the CANCEL arrives.
			if(clsDialog.m_clsInviteMessage == null)
			{
				CSipMessage clsReq = clsDialog.CreateMessage(m_clsSetup, "CANCEL", false, false);
				m_clsSipStack.SendMessage(clsReq);
			}
			else
			{
				// An unanswered incoming INVITE is declined with 603 under the local To tag, then
				// reported and deleted at once.
				CSipMessage clsRes = clsDialog.m_clsInviteMessage.CreateResponse(603, clsDialog.m_strLocalTag);
				m_clsSipStack.SendMessage(clsRes);
				
				if(m_clsCallBack != null)
				{
					m_clsCallBack.StopCall(iCallId, 603);
				}
				DeleteCall(iCallId);
			}
		}
		else if(clsDialog.m_iStatusCode == 0)
		{
			//no invite ACK
			DeleteCall(iCallId);
			return ERROR_CALL_2;
		}
		
		return 0;
	}

	/**
	 * Returns the slot's Call-ID key, null when free; iCallId must already be within 0 to
	 * m_iMaxCall-1.
	 */
	public String GetCallId(int iCallId)
	{
		return m_arrCall[iCallId];
	}
	
	/**
	 * Answers an incoming call: opens RTP, sends 200 with a local SDP answer, starts sending and
	 * playout, then reports the call as established followed by its media state.
	 */
	public int AcceptCall(int iCallId)
	{		
		int iRet = CheckValidCallId(iCallId);
		if(iRet != 0)
			return iRet;
				
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return ERROR_CALL_1;
		}
		
		if(m_clsSipStack.m_clsRtpFactory != null)
		{
			// On RTP failure the caller gets 500, but the slot and dialog are left in place.
			if(!CreateRtp(clsDialog))
			{
				if(clsDialog != null && clsDialog.m_clsInviteMessage != null)
				{
					CSipMessage clsRes = clsDialog.m_clsInviteMessage.CreateResponse(500, clsDialog.m_strLocalTag);
					m_clsSipStack.SendMessage(clsRes);
				}
				
				return ERROR_CALL_5;
			}
		}
		else
		{
			clsDialog.m_iLocalRtpPort = 4000;
		}
		
		clsDialog.m_iStatusCode = 200;
		if(clsDialog.m_clsInviteMessage == null)
		{
			return ERROR_CALL_6;
		}
		
		CSipMessage clsRes = clsDialog.m_clsInviteMessage.CreateResponse(200, clsDialog.m_strLocalTag);
		// CreateSdp runs before media starts; it can also switch on SRTP or ARIA in both
		// directions with a freshly made send key.
		CSdp clsSdp = CreateSdp(clsDialog);
		
		if(m_clsSipStack.m_clsRtpFactory != null)
		{
			// Media goes to the remote address, port and codec stored on the dialog.
			m_clsSipStack.m_clsRtpFactory.StartSend(clsDialog.m_clsRtp, clsDialog.m_strRemoteIp, clsDialog.m_iRemoteRtpPort, clsDialog.m_iCodec);
			m_clsSipStack.m_clsRtpFactory.StartPlayout(clsDialog.m_clsRtp);
		}

		clsRes.m_clsContentType = CSipContentType.Create("application", "sdp");
		clsRes.m_strBody = clsSdp.toString();
		// Content-Length is the body's char count, which equals its byte count only for ASCII text
		// such as this SDP.
		clsRes.m_iContentLength = clsRes.m_strBody.length();
		
		m_clsSipStack.SendMessage(clsRes);

		if(m_clsCallBack != null)
		{
			// The callback receives the URL-decoded P-Asserted-Identity, or null when there is
			// none, together with the remote id.
			m_clsCallBack.EstablishedCall(iCallId, GetPAssertedId(iCallId), clsDialog.m_strRemoteId, 200);
		}
		SendMediaEvent(iCallId, clsDialog);
		
		return 0;
	}
	
	/**
	 * Rejects a pending incoming call and deletes its slot. A 488 request is handled specially:
	 * DenyCall(2, 488) sends 486 on the wire and reports StopCall(2, 487). Any other code is both
	 * sent and reported as given. An established call returns ERROR_CALL_2, and an outgoing call,
	 * which has no stored INVITE, returns ERROR_CALL_3.
	 */
	public int DenyCall(int iCallId, int iStatusCode)
	{
		int iRet = CheckValidCallId(iCallId);
		if(iRet != 0)
			return iRet;
		
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return ERROR_CALL_1;
		}
		
		if(clsDialog.m_iStatusCode == 200)
		{
			return ERROR_CALL_2;
		}
		
		if(clsDialog.m_clsInviteMessage == null)
		{
			return ERROR_CALL_3;
		}
		
		CSipMessage clsRes = null;
		if(iStatusCode == 488)
			clsRes  = clsDialog.m_clsInviteMessage.CreateResponse(486, clsDialog.m_strLocalTag);
		else
			clsRes  = clsDialog.m_clsInviteMessage.CreateResponse(iStatusCode, clsDialog.m_strLocalTag);
		if(clsRes == null)
		{
			return ERROR_CALL_4;
		}
		
		m_clsSipStack.SendMessage(clsRes);

		if(iStatusCode == 488)
		{
			if(m_clsCallBack != null)
			{
				m_clsCallBack.StopCall(iCallId, 487);
			}
		}
		else
		{
			if(m_clsCallBack != null)
			{
				m_clsCallBack.StopCall(iCallId, iStatusCode);
			}
		}
		
		DeleteCall(iCallId);
		
		return 0;
	}
	
	/**
	 * Redirects a pending incoming call with 302, whose Contact is strCallee at the configured SIP
	 * domain and server port; it then reports 302 and deletes the slot.
	 */
	public int ForwardCall(int iCallId, String strCallee)
	{
		int iRet = CheckValidCallId(iCallId);
		if(iRet != 0)
			return iRet;
		
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return ERROR_CALL_1;
		}
		
		if(clsDialog.m_iStatusCode == 200)
		{
			return ERROR_CALL_2;
		}
		
		if(clsDialog.m_clsInviteMessage == null)
		{
			return ERROR_CALL_3;
		}
		
		CSipMessage clsRes  = clsDialog.m_clsInviteMessage.CreateResponse(302, clsDialog.m_strLocalTag);
		if(clsRes == null)
		{
			return ERROR_CALL_4;
		}
		
		CSipFrom clsFrom = CSipFrom.Create("sip", strCallee, m_clsSetup.m_strSipDomain, m_clsSetup.m_iSipServerPort);
		if(clsFrom == null)
		{
			return ERROR_CALL_5;
		}
		// The Contact list is replaced, so the new target is its only entry.
		clsRes.m_clsContactList = new Vector<>();
		if(clsRes.m_clsContactList == null)
			return ERROR_CALL_6;
		
		clsRes.m_clsContactList.add(clsFrom);
		
		m_clsSipStack.SendMessage(clsRes);

		if(m_clsCallBack != null)
		{
			m_clsCallBack.StopCall(iCallId, 302);
		}
		DeleteCall(iCallId);
		
		return 0;
	}
	
	/**
	 * Holds an established call by switching the local direction to sendonly and sending a
	 * re-INVITE built from the dialog. A call already sendonly or inactive returns ERROR_CALL_3.
	 * The media callback follows when the re-INVITE's 200 reaches RecvResponse and SendMediaEvent.
	 */
	public int HoldCall(int iCallId)
	{		
		int iRet = CheckValidCallId(iCallId);
		if(iRet != 0)
			return iRet;
		
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return ERROR_CALL_1;
		}

		if(clsDialog.IsConnected() == false)
		{
			return ERROR_CALL_2;
		}
		
		if(clsDialog.m_strLocalDirection.equals("sendonly")
				|| clsDialog.m_strLocalDirection.equals("inactive"))
		{
			return ERROR_CALL_3;
		}
		
		clsDialog.m_strLocalDirection = "sendonly";
		CSipMessage clsReq = clsDialog.CreateInviteMessage(m_clsSetup);
		
		m_clsSipStack.SendMessage(clsReq);

		return 0;
	}

	/**
	 * Reverses HoldCall: any direction other than sendrecv, including recvonly and inactive, is
	 * set back to sendrecv and a new re-INVITE is sent.
	 */
	public int ResumeCall(int iCallId)
	{		
		int iRet = CheckValidCallId(iCallId);
		if(iRet != 0)
			return iRet;
		
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return ERROR_CALL_1;
		}

		if(clsDialog.IsConnected() == false)
		{
			return ERROR_CALL_2;
		}

		if(clsDialog.m_strLocalDirection.equals("sendrecv"))
		{
			return ERROR_CALL_3;
		}
		
		clsDialog.m_strLocalDirection = "sendrecv";
		CSipMessage clsReq = clsDialog.CreateInviteMessage(m_clsSetup);
		
		m_clsSipStack.SendMessage(clsReq);

		return 0;
	}
	
	/**
	 * Sends digits in the setup's DTMF mode: in-band audio or RFC 2833 events through the RTP
	 * session, or one SIP INFO per digit. Example: "12" in INFO mode sends two INFO requests with
	 * bodies Signal=1 and Signal=2, each with Duration=160.
	 */
	public int SendDtmf(int iCallId, String strDtmf)
	{		
		int iRet = CheckValidCallId(iCallId);
		if(iRet != 0)
			return iRet;
		
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return ERROR_CALL_1;
		}

		// This check comes first, so even INFO mode needs an open RTP session.
		if(m_clsSipStack.m_clsRtpFactory == null || clsDialog.m_clsRtp == null)
		{
			return ERROR_CALL_6;
		}
		
		if(m_clsSetup.m_eDtmfType == EDtmfType.E_IN_BAND)
		{
			if(m_clsSipStack.m_clsRtpFactory.SendDtmf(clsDialog.m_clsRtp, strDtmf, false) == false)
				return ERROR_CALL_3;
			return 0;
		}
		else if(m_clsSetup.m_eDtmfType == EDtmfType.E_RFC_2833)
		{
			if(m_clsSipStack.m_clsRtpFactory.SendDtmf(clsDialog.m_clsRtp, strDtmf, true) == false)
				return ERROR_CALL_4;
			return 0;
		}
		else if(m_clsSetup.m_eDtmfType == EDtmfType.E_INFO)
		{
			// An empty string sends nothing and returns 0; a build failure partway through returns
			// ERROR_CALL_5 after the earlier digits have already gone out.
			for(int i=0; i<strDtmf.length(); i++)
			{
				CSipMessage clsReq = clsDialog.CreateMessage(m_clsSetup, "INFO", true, true);
				if(clsReq == null)
					return ERROR_CALL_5;
				
				clsReq.m_clsContentType = CSipContentType.Create("application", "dtmf-relay");
				clsReq.m_strBody = "Signal=" + strDtmf.charAt(i) + "\r\n" + "Duration=160";
				clsReq.m_iContentLength = clsReq.m_strBody.length();
				
				m_clsSipStack.SendMessage(clsReq);
			}
			return 0;
		}
		
		// Reached only for a DTMF type that none of the three branches handles.
		return ERROR_CALL_6;
	}
	
	/**
	 * Passes voice activity detection settings straight to the RTP factory for an established
	 * call; ERROR_CALL_4 means no RTP session and ERROR_CALL_3 that the factory refused.
	 */
	public int SetVADStatus(int iCallId, boolean bEnable, int iMode, boolean bDisableDTX)
	{		
		int iRet = CheckValidCallId(iCallId);
		if(iRet != 0)
			return iRet;
		
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return ERROR_CALL_1;
		}

		if(clsDialog.IsConnected() == false)
		{
			return ERROR_CALL_2;
		}
		
		if(m_clsSipStack.m_clsRtpFactory == null || clsDialog.m_clsRtp == null)
		{
			return ERROR_CALL_4;
		}
		
		if(m_clsSipStack.m_clsRtpFactory.SetVADStatus(clsDialog.m_clsRtp, bEnable, iMode, bDisableDTX) == false)
			return ERROR_CALL_3;
		
		return 0;
	}
	
	/**
	 * Same checks as SetVADStatus; the three flags go to the factory's conference setting for this
	 * call's RTP session.
	 */
	public int SetConferenceStatus(int iCallId, boolean bEnable, boolean bIncludeCSRCs, boolean bIncludeVoiceLevel)
	{		
		int iRet = CheckValidCallId(iCallId);
		if(iRet != 0)
			return iRet;
		
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return ERROR_CALL_1;
		}

		if(clsDialog.IsConnected() == false)
		{
			return ERROR_CALL_2;
		}
		
		if(m_clsSipStack.m_clsRtpFactory == null || clsDialog.m_clsRtp == null)
		{
			return ERROR_CALL_4;
		}
		
		if(m_clsSipStack.m_clsRtpFactory.SetConferenceStatus(clsDialog.m_clsRtp, bEnable, bIncludeCSRCs, bIncludeVoiceLevel) == false)
		{
			return ERROR_CALL_3;
		}
		
		return 0;
	}
	
	/**
	 * Blind transfer by REFER to strReferTo on an established call. Progress arrives later as a
	 * sipfrag NOTIFY or as a REFER response other than 202, and both are reported through the
	 * callback's TransferCall.
	 */
	public int TransferCall(int iCallId, String strReferTo)
	{
		int iRet = CheckValidCallId(iCallId);
		if(iRet != 0)
			return iRet;
		
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return ERROR_CALL_1;
		}
		
		if(clsDialog.IsConnected() == false)
		{
			return ERROR_CALL_2;
		}

		CSipMessage clsReq = clsDialog.CreateReferMessage(m_clsSetup, strReferTo);
		if(m_clsSipStack.SendMessage(clsReq) == false)
			return ERROR_CALL_3;
				
		return 0;
	}
	
	/**
	 * Attended transfer: the REFER is built from the other slot's dialog, so both ids must name
	 * live calls, but only the first must be connected.
	 */
	public int TransferCall(int iCallId, int iTransferCallId)
	{
		int iRet = CheckValidCallId(iCallId);
		if(iRet != 0)
			return iRet;
		
		iRet = CheckValidCallId(iTransferCallId);
		if(iRet != 0)
			return iRet;
		
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return ERROR_CALL_1;
		}
		
		if(clsDialog.IsConnected() == false)
		{
			return ERROR_CALL_2;
		}
		
		CSipDialog clsTransferDialog = m_clsMap.get(m_arrCall[iTransferCallId]);
		if(clsTransferDialog == null)
		{
			return ERROR_CALL_3;
		}

		CSipMessage clsReq = clsDialog.CreateReferMessage(m_clsSetup, clsTransferDialog);
		
		if(m_clsSipStack.SendMessage(clsReq) == false)
			return ERROR_CALL_4;
				
		return 0;
	}

	/**
	 * Answers the REFER that RecvRequest stored for this call and then clears it, so a second
	 * answer returns ERROR_CALL_3.
	 */
	public int AnswerTransferCall(int iCallId, int iStatusCode)
	{
		int iRet = CheckValidCallId(iCallId);
		if(iRet != 0)
			return iRet;
		
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return ERROR_CALL_1;
		}
		
		if(clsDialog.IsConnected() == false)
		{
			return ERROR_CALL_2;
		}

		if(clsDialog.m_clsReferMessage == null)
		{
			return ERROR_CALL_3;
		}

		CSipMessage clsRes = clsDialog.m_clsReferMessage.CreateResponse(iStatusCode, clsDialog.m_strLocalTag);
		if(clsRes == null)
		{
			return ERROR_CALL_4;
		}
		
		m_clsSipStack.SendMessage(clsRes);

		clsDialog.m_clsReferMessage = null;
		
		return 0;
	}

	/**
	 * Runs StopCall on every slot; each empty slot also produces a StopCall(i, 603) on the
	 * callback through StopCall's empty-slot path.
	 */
	public void StopCallAll()
	{
		for(int i=0; i<CSipStackDefine.m_iMaxCall; i++)
		{
			StopCall(i);
		}
	}

	/**
	 * Returns the dialog's P-Asserted-Identity URL-decoded with the setup charset, or UTF-8 when
	 * none is set; for example "a%20b" becomes "a b". If decoding throws, the raw value is
	 * returned. An invalid slot or a missing header gives null.
	 */
	public String GetPAssertedId(int iCallId)
	{
		int iRet = CheckValidCallId(iCallId);
		if(iRet != 0)
			return null;
		
		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog == null)
		{
			return null;
		}
		
		String strRet = null;
		if(clsDialog.m_strPAssertedId != null)
		{
			try 
			{
				strRet = URLDecoder.decode(clsDialog.m_strPAssertedId, (m_clsSetup.m_strCharSet==null)?"UTF-8":m_clsSetup.m_strCharSet);
			} 
			catch (Exception e) 
			{
				strRet = clsDialog.m_strPAssertedId;
				e.printStackTrace();
			}
		}
		
		return strRet;
	}

	/**
	 * Single receiver; a later call replaces it, and while it is null no events are reported.
	 */
	public void SetCallBack(ISipDialogCallBack clsCallBackClass)
	{
		m_clsCallBack = clsCallBackClass;
	}

	/**
	 * Returns null without an RTP factory or for a free slot; iCallId must already be in range.
	 */
	public IRtp GetIRtp(int iCallId)
	{
		if(m_clsSipStack.m_clsRtpFactory == null)
			return null;

		CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
		if(clsDialog != null)
			return clsDialog.m_clsRtp;
		
		return null;
	}

	//////////////////////////////////////////////////////////////////////
	// Insert Function
	//////////////////////////////////////////////////////////////////////
	String GetKey(CSipMessage clsMsg)
	{
		// The whole Call-ID header text is the dialog key; request handlers reject an empty key
		// with 400.
		return clsMsg.m_clsCallId.toString();
	}
	
	//////////////////////////////////////////////////////////////////////
	// ISipStackCallBack
	//////////////////////////////////////////////////////////////////////
	@Override
	public boolean RecvRequest(CSipMessage clsMsg)
	{
		// An INVITE whose Call-ID owns no slot is a new call; one that already owns a slot is a
		// re-INVITE. This method returns false for ACK, for NOTIFY or REFER without a matching
		// call, and for unlisted methods.
		if(clsMsg.IsMethod("INVITE") == true)
		{
			String strKey = GetKey(clsMsg);
			if(strKey.length() == 0)
			{
				CSipMessage clsRes = clsMsg.CreateResponse(400, null);
				m_clsSipStack.SendMessage(clsRes);
				if(m_clsSipStack.m_clsSipLog != null)
				{
					m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest() strKey.length()=0");
				}
				return true;
			}

			int iReplacesID = -1;
			// A Replaces header naming a live call ends that call first. If it was incoming its
			// INVITE gets 487, and it is reported as 700 unless the Reason header maps to another
			// code.
			if(clsMsg.m_clsReplaces != null)
			{
				iReplacesID = GetCallId(clsMsg.m_clsReplaces.m_clsCallId.toString());
				
				if(iReplacesID != -1)
				{
					CSipDialog clsDialog = m_clsMap.get(m_arrCall[iReplacesID]);
					if(clsDialog != null)
					{
						Processing487(clsDialog, iReplacesID, clsMsg, 700);
					}
				}
			}
			
			int iCallId = GetCallId(strKey);
			if(iCallId == -1)
			{
				// The first free slot becomes the new call id; when every slot is taken the INVITE
				// gets 486.
				for(int i=0; i<CSipStackDefine.m_iMaxCall; i++)
				{
					if(m_arrCall[i] == null)
					{
						iCallId = i;
						break;
					}
				}
				
				SecureRandom clsRandom = new SecureRandom();
				// Local To tag: a random decimal number below 1000000000, used in every response
				// to this INVITE, rejections included.
				String strToTag = String.valueOf(clsRandom.nextInt(1000000000));
									
				if(iCallId == -1)
				{
					CSipMessage clsRes = clsMsg.CreateResponse(486, strToTag);
					m_clsSipStack.SendMessage(clsRes);
					
					if(m_clsSipStack.m_clsSipLog != null)
					{
						m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest() iCallId=-1");
					}
					return true;
				}
				
				if(clsMsg.m_clsFrom == null || clsMsg.m_clsFrom.m_clsUri == null 
						|| clsMsg.m_clsFrom.m_clsUri.m_strUser==null)
				{
					CSipMessage clsRes = clsMsg.CreateResponse(400, strToTag);
					m_clsSipStack.SendMessage(clsRes);
					if(m_clsSipStack.m_clsSipLog != null)
					{
						m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest() m_clsFrom=" + clsMsg.m_clsFrom
								+ ",m_clsUri=" + (clsMsg.m_clsFrom == null ? null : clsMsg.m_clsFrom.m_clsUri)
								+ ",m_clsUri=" + ((clsMsg.m_clsFrom == null || clsMsg.m_clsFrom.m_clsUri == null) ? null : clsMsg.m_clsFrom.m_clsUri.m_strUser));
					}
					
					return true;
				}
				
				String strDisplayName = null;
				String strCaller = null;

				if(clsMsg.m_clsFrom.m_strDisplayName != null)
				{
					try 
					{
						strDisplayName = URLDecoder.decode(clsMsg.m_clsFrom.m_strDisplayName, (m_clsSetup.m_strCharSet==null)?"UTF-8":m_clsSetup.m_strCharSet);
					} 
					catch (Exception e) 
					{
						strDisplayName = clsMsg.m_clsFrom.m_strDisplayName;
						e.printStackTrace();
						
						if(m_clsSipStack.m_clsSipLog != null)
						{
							m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest() Exception1 " + e.toString());
						}
					}
				}
				strCaller = clsMsg.m_clsFrom.m_clsUri.m_strUser;

				CSipDialog clsDialog = new CSipDialog();
				clsDialog.m_clsInviteMessage = clsMsg;
				clsDialog.m_strLocalId = CSipUtility.GetToId(clsMsg);
				clsDialog.m_strLocalTag = strToTag;
				clsDialog.m_strCallId = clsMsg.m_clsCallId.toString();
				
				// A 406 answers an unusable offer; nothing is stored yet, so there is nothing to
				// undo.
				boolean bRet = clsDialog.SetRemoteSdp(clsMsg, m_clsSipStack.m_clsRtpFactory, m_clsSipStack.m_clsSetup);
				if(!bRet)
				{
					CSipMessage clsRes = clsMsg.CreateResponse(406, strToTag);
					m_clsSipStack.SendMessage(clsRes);
					if(m_clsSipStack.m_clsSipLog != null)
					{
						m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest() SetRemoteSdp error");
					}
					return true;
				}
		
				// An offered key is accepted only with one of the two listed suites; any other
				// suite, or none, gets 488.
				if(clsDialog.m_strSrtpRecvKey != null)
				{
					if(clsDialog.m_strSrtpRecvAlgorithm ==  null 
							|| (!clsDialog.m_strSrtpRecvAlgorithm.equals("AES_CM_128_HMAC_SHA1_80")
							&& !clsDialog.m_strSrtpRecvAlgorithm.equals("ARIA_CM_128_HMAC_SHA1_80")))
					{
						CSipMessage clsRes = clsMsg.CreateResponse(488, strToTag);
						m_clsSipStack.SendMessage(clsRes);
						if(m_clsSipStack.m_clsSipLog != null)
						{
							m_clsSipStack.m_clsSipLog.DebugLog("RecvRequest() Srtp error");
						}
						
						return true;				
					}
				}			
						
				clsDialog.m_strRemoteId = CSipUtility.GetFromId(clsMsg);
				clsDialog.m_strRemoteTag = CSipUtility.GetFromTag(clsMsg);
				clsDialog.m_iRemoteSeq = CSipUtility.GetSeqNum(clsMsg);
				// Status 180 marks the call as ringing, which is the state in which StopCall
				// declines with 603 and DenyCall and ForwardCall proceed.
				clsDialog.m_iStatusCode = 180;
				
				CSipMessage clsRes = clsMsg.CreateResponse(180, strToTag);
				m_clsSipStack.SendMessage(clsRes);
				
				// The slot is filled only after every check has passed and 180 has been sent, so a
				// rejected INVITE leaves no state behind.
				m_clsMap.put(strKey, clsDialog);
				m_arrCall[iCallId] = strKey;
				m_lCall[iCallId] = new java.util.Date().getTime();
				
				if(m_clsSipStack.m_clsSipLog != null)
				{
					m_clsSipStack.m_clsSipLog.DebugLog("this=" + this + ", RecvRequest() m_arrCall[" + iCallId + "]=" + m_arrCall[iCallId]);
				}
				
				boolean bBroadcast = false;
				boolean bWakeup = false;
				
				CSipHeader clsHead = clsMsg.SelectHeader("Call-Info");
				if(clsHead != null)
				{
					Vector<CSipParameter> vcParameter = new Vector<CSipParameter>();
					int iStartPos = 0;
					// Parameters are read one after another, skipping blanks, tabs and semicolons
					// between them; a parse that advances by zero or less ends the scan.
					int iLen = clsHead.m_strValue.length();
					while(iStartPos < iLen)
					{
						char cChar = clsHead.m_strValue.charAt(iStartPos);
						if(cChar == ' ' || cChar == '\t' || cChar == ';')
						{
							iStartPos++;
							continue;
						}
						
						int iPos = CSipUtility.ParameterParse(vcParameter, clsHead.m_strValue, iStartPos);
						if(iPos > 0)
						{
							iStartPos += iPos;
						}
						else
						{
							break;
						}
					}
					
					String strAnswerAfter = CSipUtility.ParameterSearch(vcParameter, "answer-after");
					if(strAnswerAfter != null)
					{
						int iAnswerAfter = -1;
						try
						{
							iAnswerAfter = Integer.parseInt(strAnswerAfter);
						}
						catch(NumberFormatException e)
						{
						}
						// Only answer-after=0 marks a broadcast; a non-numeric value stays -1 and
						// is ignored.
						if(iAnswerAfter == 0)
						{
							bBroadcast = true;
						}
					}
					
					String strCallType = CSipUtility.ParameterSearch(vcParameter, "call-type");
					if(strCallType != null)
					{
						if(strCallType.equalsIgnoreCase("wakeup"))
							bWakeup = true;
					}
				}
				
				// Call type passed to the callback, in order of precedence: broadcast 1, wakeup 2,
				// replacing call 3, otherwise 0. For example, answer-after=0 together with
				// call-type=wakeup gives 1.
				int iCallType = 0;
				if(bBroadcast)
					iCallType = 1;
				else if(bWakeup)
					iCallType = 2;
				else if(iReplacesID != -1)
					iCallType = 3;
				
				if(m_clsCallBack != null)
				{
					m_clsCallBack.RecvCall(iCallId, strDisplayName, strCaller, iCallType);
				}
			}
			else
			{
				//re-invite
				String strDisplayName = null;
				String strCaller = null;
				// On a re-INVITE the caller comes from P-Asserted-Identity, and ReinviteCall fires
				// only when that header yields a URI user part.
				CSipHeader clsHead = clsMsg.SelectHeader("P-Asserted-Identity");
				if(clsHead != null && clsHead.m_strValue != null)
				{
					CSipFrom clsFrom = new CSipFrom();
					if(clsFrom.Parse(clsHead.m_strValue, 0) != -1)
					{
						if(clsFrom.m_clsUri != null)
						{
							try 
							{
								if (clsFrom.m_strDisplayName != null) {
									strDisplayName = URLDecoder.decode(clsFrom.m_strDisplayName,
											(m_clsSetup.m_strCharSet == null) ? "UTF-8" :m_clsSetup.m_strCharSet);
								}
							} 
							catch (Exception e) 
							{
								strDisplayName = clsFrom.m_strDisplayName;
								e.printStackTrace();
								
								if(m_clsSipStack.m_clsSipLog != null)
								{
									m_clsSipStack.m_clsSipLog.DebugLog("Recv Reinvite() Exception1 " + e.toString());
								}
							}
							
							strCaller = clsFrom.m_clsUri.m_strUser;
						}
					}
				}
								
				if(m_clsSipStack.m_clsSipLog != null)
				{
					m_clsSipStack.m_clsSipLog.DebugLog("Re-INVITE recvcall iCallId=" + iCallId + ", DisplayName=" + strDisplayName + ", strCaller=" + strCaller);
				}
				
				if(strCaller != null)
				{
					if(m_clsCallBack != null)
					{
						m_clsCallBack.ReinviteCall(iCallId, strDisplayName, strCaller, 0);
					}
				}

				CSipDialog clsDialog = m_clsMap.get(strKey);

				// The answer reuses the existing local tag and port; for an unusable new offer a
				// 406 is sent and the call keeps its slot.
				CSipMessage clsRes = clsMsg.CreateResponse(200, clsDialog.m_strLocalTag);
				if(!clsDialog.SetRemoteSdp(clsMsg, m_clsSipStack.m_clsRtpFactory, m_clsSipStack.m_clsSetup))
				{
					clsRes = clsMsg.CreateResponse(406, clsDialog.m_strLocalTag);
					m_clsSipStack.SendMessage(clsRes);
					return true;
				}
				
				CSdp clsSdp = CreateSdp(clsDialog);

				clsRes.m_clsContentType = CSipContentType.Create("application", "sdp");
				clsRes.m_strBody = clsSdp.toString();
				clsRes.m_iContentLength = clsRes.m_strBody.length();
				
				m_clsSipStack.SendMessage(clsRes);
				
				// Reports media state from the dialog's local direction once the 200 is sent.
				SendMediaEvent(iCallId, clsDialog);
			}
		}
		else if(clsMsg.IsMethod("CANCEL") == true)
		{
			// A CANCEL shares its INVITE's Call-ID. The CANCEL gets 200 and the stored INVITE gets
			// 487 in Processing487; a call without a stored INVITE, which is an outgoing one, gets
			// 500 instead.
			String strKey = GetKey(clsMsg);
			if(strKey.length() == 0)
			{
				CSipMessage clsRes = clsMsg.CreateResponse(400, null);
				m_clsSipStack.SendMessage(clsRes);
				return true;
			}
			
			int iCallId = GetCallId(strKey);
			if(iCallId == -1)
			{
				CSipMessage clsRes = clsMsg.CreateResponse(481, null);
				m_clsSipStack.SendMessage(clsRes);
				return true;
			}
			
			CSipDialog clsDialog = m_clsMap.get(strKey);
			if(clsDialog != null && clsDialog.m_clsInviteMessage != null)
			{
				CSipMessage clsRes  = clsMsg.CreateResponse(200, clsDialog.m_strLocalTag);
				m_clsSipStack.SendMessage(clsRes);
				
				Processing487(clsDialog, iCallId, clsMsg, 200);
			}
			else
			{
				CSipMessage clsRes = clsMsg.CreateResponse(500, null);
				m_clsSipStack.SendMessage(clsRes);
				return true;
			}
		}
		else if(clsMsg.IsMethod("BYE") == true)
		{
			String strKey = GetKey(clsMsg);
			if(strKey.length() == 0)
			{
				CSipMessage clsRes = clsMsg.CreateResponse(400, null);
				m_clsSipStack.SendMessage(clsRes);
				return true;
			}
			
			int iCallId = GetCallId(strKey);
			if(iCallId == -1)
			{
				CSipMessage clsRes = clsMsg.CreateResponse(481, null);
				m_clsSipStack.SendMessage(clsRes);
				return true;
			}
			
			CSipDialog clsDialog = m_clsMap.get(strKey);
			if(clsDialog == null)
			{
				CSipMessage clsRes = clsMsg.CreateResponse(500, null);
				m_clsSipStack.SendMessage(clsRes);
				return true;
			}
			
			// The BYE is answered before the call is reported with 200 and its slot is deleted.
			CSipMessage clsRes  = clsMsg.CreateResponse(200, clsDialog.m_strLocalTag);
			m_clsSipStack.SendMessage(clsRes);

			if(m_clsCallBack != null)
			{
				m_clsCallBack.StopCall(iCallId, 200);
			}
			DeleteCall(iCallId);
		}
		else if(clsMsg.IsMethod("ACK") == true)
		{
			// Only an ACK carrying SDP does anything here: the SDP is applied and the media state
			// is reported.
			if(clsMsg.m_clsContentType != null
					&& clsMsg.m_clsContentType.Equal("application", "sdp") == true)
			{
				String strKey = GetKey(clsMsg);
				if(strKey.length() > 0)
				{
					int iCallId = GetCallId(strKey);
					if(iCallId != -1)
					{
						CSipDialog clsDialog = m_clsMap.get(strKey);
						if(clsDialog != null)
						{
							clsDialog.SetRemoteSdp(clsMsg, m_clsSipStack.m_clsRtpFactory, m_clsSipStack.m_clsSetup);
							
							SendMediaEvent(iCallId, clsDialog);
						}
					}
				}				
			}
			
			// ACK always returns false, whether or not its SDP was applied.
			return false;
		}
		else if(clsMsg.IsMethod("NOTIFY") == true)
		{
			String strKey = GetKey(clsMsg);
			if(strKey.length() > 0)
			{
				int iCallId = GetCallId(strKey);
				if(iCallId != -1)
				{
					CSipDialog clsDialog = m_clsMap.get(strKey);
					if(clsDialog != null)
					{
						if(clsMsg.m_clsContentType != null
								&& clsMsg.m_clsContentType.Equal("message", "sipfrag")
								&& clsMsg.m_strBody != null)
						{
							CSipMessage clsRes = clsMsg.CreateResponse(200, clsDialog.m_strLocalTag);
							m_clsSipStack.SendMessage(clsRes);
							
							// Inside a known call, a message/sipfrag body reports the progress of
							// a transfer this side requested, and the status code from its status
							// line goes to TransferCall. Other bodies get 488.
							CSipStatusLine clsStatusLine = CSipStatusLine.Create(clsMsg.m_strBody);
							if(clsStatusLine != null)
							{
								if(m_clsCallBack != null)
								{
									m_clsCallBack.TransferCall(iCallId, clsStatusLine.m_iStatusCode);
								}
							}
						}
						else
						{
							CSipMessage clsRes = clsMsg.CreateResponse(488, clsDialog.m_strLocalTag);
							m_clsSipStack.SendMessage(clsRes);
						}
						
						return true;
					}
				}
			}
			
			return false;
		}
		else if(clsMsg.IsMethod("REFER") == true)
		{
			String strKey = GetKey(clsMsg);
			if(strKey.length() > 0)
			{
				int iCallId = GetCallId(strKey);
				if(iCallId != -1)
				{
					CSipDialog clsDialog = m_clsMap.get(strKey);
					if(clsDialog != null)
					{
						String strReferToId = CSipUtility.GetReferToId(clsMsg);
						if(strReferToId == null || strReferToId.length() == 0)
						{
							CSipMessage clsRes = clsMsg.CreateResponse(400, clsDialog.m_strLocalTag);
							m_clsSipStack.SendMessage(clsRes);	
						}
						else
						{
							// The REFER is kept for AnswerTransferCall, so no response goes out
							// now; only a missing Refer-To id gets an immediate 400.
							clsDialog.m_clsReferMessage = clsMsg;
							if(m_clsCallBack != null)
							{
								m_clsCallBack.RecvTransferCall(iCallId, strReferToId);
							}							
						}						
					}
					
					return true;
				}
			}
			
			return false;
		}
		else if(clsMsg.IsMethod("UPDATE") == true)
		{
			String strKey = GetKey(clsMsg);
			if(strKey.length() == 0)
			{
				CSipMessage clsRes = clsMsg.CreateResponse(400, null);
				m_clsSipStack.SendMessage(clsRes);
				return true;
			}
			
			int iCallId = GetCallId(strKey);
			if(iCallId == -1)
			{
				CSipMessage clsRes = clsMsg.CreateResponse(481, null);
				m_clsSipStack.SendMessage(clsRes);
				return true;
			}
			
			CSipDialog clsDialog = m_clsMap.get(strKey);
			if(clsDialog == null)
			{
				CSipMessage clsRes = clsMsg.CreateResponse(500, null);
				m_clsSipStack.SendMessage(clsRes);
				return true;
			}
			
			// UPDATE is answered with a bare 200; its body is not read.
			CSipMessage clsRes  = clsMsg.CreateResponse(200, clsDialog.m_strLocalTag);
			m_clsSipStack.SendMessage(clsRes);					
		}
		else
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Ends a pending call on CANCEL (passed 200) or Replaces (passed 700), then deletes its slot.
	 * With a Reason header, a cause of 200 reports 700, a cause of 400 reports 701, and a Reason
	 * with no cause reports 200. For example, a CANCEL carrying Reason with cause=200 reports 700.
	 */
	public void Processing487(CSipDialog clsDialog, int iCallId, CSipMessage clsMsg, int iStatusCode)
	{
		// A call this side placed has no INVITE of the remote's to answer.
		if(clsDialog.m_clsInviteMessage != null)
			m_clsSipStack.SendMessage(clsDialog.m_clsInviteMessage.CreateResponse(487, clsDialog.m_strLocalTag));

		// Starts empty so that a missing Reason header takes the length-zero branch and reports
		// iStatusCode.
		String strReason = "";
		CSipHeader clsHead = clsMsg.SelectHeader("Reason");
		if(clsHead != null)
		{
			strReason = clsHead.m_strValue;
		}
		
		if(m_clsCallBack != null)
		{
			// the Reason header cause decides the status code reported to the callback; a cause not mapped here keeps iStatusCode
			if(strReason.length() > 0)
			{
				CSipReason clsReason = new CSipReason();
				clsReason.Parse(strReason, 0);
				if(clsReason.SelectPramemter("cause") == null)
				{
					m_clsCallBack.StopCall(iCallId, 200);
				}
				else if(clsReason.SelectPramemter("cause").equalsIgnoreCase("200"))
				{
					m_clsCallBack.StopCall(iCallId, 700);
				}
				else if(clsReason.SelectPramemter("cause").equalsIgnoreCase("400"))
				{
					m_clsCallBack.StopCall(iCallId, 701);
				}											
				else
				{
					m_clsCallBack.StopCall(iCallId, iStatusCode);
				}
			}
			else
			{
				m_clsCallBack.StopCall(iCallId, iStatusCode);
			}
		}
		
		DeleteCall(iCallId);			
	}
	
	@Override
	public boolean RecvResponse(CSipMessage clsMsg)
	{
		// For INVITE responses, the first To tag seen becomes the remote tag, and the stored
		// status tracks each response until a 200 is recorded.
		if(clsMsg.IsMethod("INVITE") == true)
		{
			String strKey = GetKey(clsMsg);
			int iCallId = GetCallId(strKey);
			if(iCallId == -1)
				return false;
						
			CSipDialog clsDialog = m_clsMap.get(strKey);
			if(clsDialog == null)
				return false;
			
			if(clsDialog.m_strRemoteTag == null || clsDialog.m_strRemoteTag.length() == 0)
			{
				clsDialog.m_strRemoteTag = clsMsg.m_clsTo.SelectPramemter("tag");
			}
			
			// True only when this response changed the stored status; it gates EstablishedCall, so
			// a repeated 200 is ACKed and reported for media but not established twice.
			boolean bModifyStatusCode = false;
			if(clsDialog.m_iStatusCode != 200) 
			{
				bModifyStatusCode = true;
				clsDialog.m_iStatusCode = clsMsg.m_iStatusCode;
			}
			
			switch(clsMsg.m_iStatusCode)
			{
				case 180:
				case 183:
					if(m_clsCallBack != null)
					{
						m_clsCallBack.Ring(iCallId, clsMsg.m_iStatusCode);
					}
					// Ringing is reported first, then any SDP in the provisional response is
					// applied to the dialog.
					clsDialog.SetRemoteSdp(clsMsg, m_clsSipStack.m_clsRtpFactory, m_clsSipStack.m_clsSetup);

					break;
				case 200:	//200 OK
					clsDialog.SetRemoteSdp(clsMsg, m_clsSipStack.m_clsRtpFactory, m_clsSipStack.m_clsSetup);

					// An ACK goes out for every 200, repeats included.
					SendAck(clsDialog);

					if(bModifyStatusCode && m_clsCallBack != null)
					{
						m_clsCallBack.EstablishedCall(iCallId, GetPAssertedId(iCallId), clsDialog.m_strRemoteId, clsMsg.m_iStatusCode);
					}
					SendMediaEvent(iCallId, clsDialog);

					break;
				case 401:
				case 407:
					//authentication required
					SendAck(clsDialog);
					clsDialog.m_strRemoteTag = null;
					CSipMessage clsReq = clsDialog.CreateInviteMessage(m_clsSetup);
					CSipAuthUtility.AddAuthorization(m_clsSetup, clsReq, clsMsg);
					m_clsSipStack.SendMessage(clsReq);
					break;
				case 488:
					// A 488 keeps the slot; the callback gets MediaActive and then
					// NotAcceptableHere.
					SendAck(clsDialog);
					if(m_clsCallBack != null)
					{
						m_clsCallBack.MediaActive(iCallId);
						m_clsCallBack.NotAcceptableHere(iCallId);
					}
					break;
				default:
					// Any other code above 200 is ACKed, reported and deleted; 1xx codes other
					// than 180 and 183 only change the stored status.
					if(clsMsg.m_iStatusCode > 200)
					{
						SendAck(clsDialog);
						if(m_clsCallBack != null)
						{
							m_clsCallBack.StopCall(iCallId, clsMsg.m_iStatusCode);
						}
						DeleteCall(iCallId);
					}
					break;
			}

			// Each INVITE response code is relayed as a NOTIFY on the call named by
			// m_iNotifyCallId; this uses the local dialog reference, so it still runs after
			// DeleteCall above.
			if(clsDialog.m_iNotifyCallId != -1)
			{
				CSipDialog clsNotifyDialog = m_clsMap.get(m_arrCall[clsDialog.m_iNotifyCallId]);
				if(clsNotifyDialog != null)
				{
					CSipMessage clsNotify = clsNotifyDialog.CreateNotifyMessage(m_clsSetup, clsMsg.m_iStatusCode);
					m_clsSipStack.SendMessage(clsNotify);
				}			
			}			
		}
		else if(clsMsg.IsMethod("CANCEL") == true)
		{
			String strKey = GetKey(clsMsg);
			int iCallId = GetCallId(strKey);
			if(iCallId == -1)
				return false;
						
			CSipDialog clsDialog = m_clsMap.get(strKey);
			if(clsDialog == null)
				return false;

			// A challenged CANCEL is resent with credentials and a 408 ends the call locally.
			// Other codes change nothing, because the INVITE's 487 then ends the call through the
			// default branch above.
			switch(clsMsg.m_iStatusCode)
			{
				case 401:
				case 407:
					//authentication required
					clsDialog.m_strRemoteTag = null;
					CSipMessage clsReq = clsDialog.CreateMessage(m_clsSetup, "CANCEL", true, false);
					CSipAuthUtility.AddAuthorization(m_clsSetup, clsReq, clsMsg);
					m_clsSipStack.SendMessage(clsReq);
					break;
				case 408:
					if(m_clsCallBack != null)
					{
						m_clsCallBack.StopCall(iCallId, clsMsg.m_iStatusCode);
					}
					DeleteCall(iCallId);
					break;
				default:
					break;
			}
			
			// CANCEL responses always return false, even when they are handled.
			return false;
		}
		else if(clsMsg.IsMethod("BYE") == true)
		{
			String strKey = GetKey(clsMsg);
			int iCallId = GetCallId(strKey);
			if(iCallId == -1)
				return false;
						
			// Any BYE response, success or failure, is reported as 200 and deletes the slot.
			if(m_clsCallBack != null)
			{
				m_clsCallBack.StopCall(iCallId, 200);
			}
			DeleteCall(iCallId);
		}
		else if(clsMsg.IsMethod("REFER") == true)
		{
			String strKey = GetKey(clsMsg);
			int iCallId = GetCallId(strKey);
			if(iCallId == -1)
				return false;
						
			CSipDialog clsDialog = m_clsMap.get(strKey);
			if(clsDialog == null)
				return false;

			// 202 is silent because progress then arrives by NOTIFY; any other code is reported as
			// the transfer result.
			if(clsMsg.m_iStatusCode != 202)
			{
				if(m_clsCallBack != null)
				{
					m_clsCallBack.TransferCall(iCallId, clsMsg.m_iStatusCode);
				}
			}
		}
		else
		{
			return false;
		}
		
		return true;
	}

	//////////////////////////////////////////////////////////////////////
	// Internal Function
	//////////////////////////////////////////////////////////////////////
	private int GetCallId(String strKey) 
	{
		// Linear scan of every slot; returns the first matching index, or -1 when no slot holds
		// the key.
		for(int i=0; i<CSipStackDefine.m_iMaxCall; i++)
		{
			if(m_arrCall[i] !=null && m_arrCall[i].equals(strKey))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	private int CheckValidCallId(int iCallId)
	{
		// Both bounds are checked: the valid range is 0 to m_iMaxCall-1.
		if(iCallId < CSipStackDefine.m_iMaxCall && iCallId >= 0)
		{}
		else
			return ERROR_VALIDCALLID_1;
		
		if(m_arrCall[iCallId] == null)
		{
			if(m_clsSipStack.m_clsSipLog != null)
			{
				m_clsSipStack.m_clsSipLog.DebugLog("this=" + this + ", CheckValidCallId() m_arrCall[" + iCallId + "]=" + m_arrCall[iCallId]);
			}
			return ERROR_VALIDCALLID_2;
		}
		
		return 0;
	}
	
	/**
	 * Frees one slot: closes its RTP session when a factory exists, drops the map entry and zeroes
	 * the slot and its time. On an already empty slot it leaves nothing else changed.
	 */
	private void DeleteCall(int iCallId)
	{
		if(m_clsSipStack.m_clsRtpFactory != null)
		{
			CSipDialog clsDialog = m_clsMap.get(m_arrCall[iCallId]);
			if(clsDialog != null)
			{
				if(clsDialog.m_clsRtp != null)
					m_clsSipStack.m_clsRtpFactory.Close(clsDialog.m_clsRtp);
			}
		}
		
		m_clsMap.remove(m_arrCall[iCallId]);
		m_arrCall[iCallId] = null;
		m_lCall[iCallId] = 0;
		
		if(m_clsSipStack.m_clsSipLog != null)
		{
			m_clsSipStack.m_clsSipLog.DebugLog("DeleteCall() m_arrCall[" + iCallId + "]=" + m_arrCall[iCallId]);
		}
	}
	
	private boolean SendAck(CSipDialog clsDialog)
	{
		// Returns false only when the dialog cannot build the ACK.
		CSipMessage clsReq = clsDialog.CreateMessage(m_clsSetup, "ACK", false, false);
		if(clsReq == null)
			return false;
		
		m_clsSipStack.SendMessage(clsReq);
		return true;
	}
	
	private void SendMediaEvent(int iCallId, CSipDialog clsDialog)
	{
		// Maps the local direction to one media callback: sendrecv to active, sendonly to local
		// hold, recvonly to remote hold, inactive to none; any other value reports nothing.
		if(clsDialog.m_strLocalDirection.equals("sendrecv"))
		{
			if(m_clsCallBack != null)
			{
				m_clsCallBack.MediaActive(iCallId);
			}
		}
		else if(clsDialog.m_strLocalDirection.equals("sendonly"))
		{
			if(m_clsCallBack != null)
			{
				m_clsCallBack.MediaLocalHold(iCallId); //hold
			}
		}
		else if(clsDialog.m_strLocalDirection.equals("recvonly"))
		{
			if(m_clsCallBack != null)
			{
				m_clsCallBack.MediaRemoteHold(iCallId); //remote hold
			}
		}
		else if(clsDialog.m_strLocalDirection.equals("inactive"))
		{
			if(m_clsCallBack != null)
			{
				m_clsCallBack.MediaNone(iCallId);
			}
		}
	}
	
	/**
	 * RTP port cursor shared by all calls: m_iPort is the next port to try, within m_iStartPort up
	 * to but not including m_iEndPort.
	 */
	private int m_iStartPort = 4000;
	private int m_iEndPort = 4100;
	private int m_iPort = 4000;

	/**
	 * synchronized keeps the cursor read and update atomic across callers. Even steps are tried
	 * from the cursor up to m_iEndPort. The factory can rewrite iPort[0], and that value becomes
	 * the dialog's port. The cursor then moves two past it and wraps to the start at the end.
	 * Example with 4000 to 4100 and cursor 4096: if 4096 fails and 4098 opens, the cursor becomes
	 * 4100 and wraps to 4000.
	 */
	synchronized private boolean CreateRtp(CSipDialog clsDialog)
	{
		int[] iPort = new int[1];
		iPort[0] = m_iPort;
		clsDialog.m_iLocalRtpPort = m_iPort;

		while(clsDialog.m_iLocalRtpPort < m_iEndPort)
		{
			iPort[0] = clsDialog.m_iLocalRtpPort; 
			clsDialog.m_clsRtp = m_clsSipStack.m_clsRtpFactory.Open(iPort);
			if(clsDialog.m_clsRtp != null)
				break;	//success
			
			clsDialog.m_iLocalRtpPort += 2;
		}
		
		if(clsDialog.m_clsRtp == null)
		{
			return false;
		}
		
		if(m_clsSipStack != null)
		{
			if(m_clsSipStack.m_clsSipLog != null)
				m_clsSipStack.m_clsSipLog.DebugLog("m_clsSipStack.m_clsRtpFactory.Open(iPort=" + iPort[0] + ")");
		}
		
		clsDialog.m_iLocalRtpPort = iPort[0];

		m_iPort = clsDialog.m_iLocalRtpPort + 2;
		if(m_iPort >= m_iEndPort)
			m_iPort = m_iStartPort;
		
		return true;
	}
	
	private boolean SetRtpPortRange(int iStartPort, int iEndPort)
	{
		// Both ends must lie in 1 to 65535 with start no greater than end; a rejected range leaves
		// the old values. With start equal to end, CreateRtp has no port to try.
		if(iStartPort > 0 && iStartPort <= 0xffff)
		{}
		else
			return false;

		if(iEndPort > 0 && iEndPort <= 0xffff)
		{}
		else
			return false;

		if(iStartPort > iEndPort)
			return false;

		m_iStartPort = iStartPort;
		m_iEndPort = iEndPort;
		// A new range restarts the cursor at its start port.
		m_iPort = iStartPort;
		
		return true;
	}
	
	/**
	 * Builds the local SDP answer, always sendrecv, carrying the dialog's single codec. SRTP is
	 * answered only when the setup enables it and the remote offered both a key and a suite. The
	 * answer then uses the remote's suite with a newly generated send key, and both directions are
	 * switched on when a factory exists. An unrecognised suite falls back to a plain SDP.
	 */
	private CSdp CreateSdp(CSipDialog clsDialog)
	{
		int[] arrAudioCodec = new int[1];
		arrAudioCodec[0] = clsDialog.m_iCodec;

		CSdp clsSdp;
		if(m_clsSetup.m_bUseSrtp
				&& clsDialog.m_strSrtpRecvKey != null
				&& clsDialog.m_strSrtpRecvAlgorithm != null)
		{
			clsDialog.m_strSrtpSendKey = CSipDialog.CreateSrtpKey();
			
			if(clsDialog.m_strSrtpRecvAlgorithm.equals("AES_CM_128_HMAC_SHA1_80"))
			{
				clsSdp = CSdp.CreateWithSrtp(m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec, "AES_CM_128_HMAC_SHA1_80", clsDialog.m_strSrtpSendKey);
				if(m_clsSipStack.m_clsRtpFactory != null)
				{
					m_clsSipStack.m_clsRtpFactory.EnableSRTPReceive(clsDialog.m_clsRtp, clsDialog.m_strSrtpRecvKey);
					m_clsSipStack.m_clsRtpFactory.EnableSRTPSend(clsDialog.m_clsRtp, clsDialog.m_strSrtpSendKey);
					clsDialog.m_bRecvSrtp = true;
					clsDialog.m_bSendSrtp = true;
				}
			}
			else if(clsDialog.m_strSrtpRecvAlgorithm.equals("ARIA_CM_128_HMAC_SHA1_80"))
			{
				clsSdp = CSdp.CreateWithSrtp(m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec, "ARIA_CM_128_HMAC_SHA1_80", clsDialog.m_strSrtpSendKey);
				if(m_clsSipStack.m_clsRtpFactory != null)
				{
					m_clsSipStack.m_clsRtpFactory.EnableARIAReceive(clsDialog.m_clsRtp, clsDialog.m_strSrtpRecvKey);
					m_clsSipStack.m_clsRtpFactory.EnableARIASend(clsDialog.m_clsRtp, clsDialog.m_strSrtpSendKey);
					clsDialog.m_bRecvSrtp = true;
					clsDialog.m_bSendSrtp = true;
				}
			}
			else
				clsSdp = CSdp.Create(m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec);
		}
		else
		{
			clsSdp = CSdp.Create(m_clsSetup.m_strLocalIp, clsDialog.m_iLocalRtpPort, "sendrecv", arrAudioCodec);
		}
		
		return clsSdp;
	}
	
}
