/*
 * Holds the state of one SIP call (ids, tags, CSeq counter, Call-ID, branch, RTP ports, SRTP keys)
 * and builds the call's outgoing requests from it. CreateInviteMessage fills the local tag,
 * Call-ID and branch on first use. CreateMessage, and the REFER and NOTIFY builders layered on it,
 * copy those fields into later requests. SetRemoteSdp works the other way: it reads a received
 * message's SDP into the remote fields, picks the codec, resets SRTP and starts or stops sending
 * and playout through the IRtpFactory to match the remote direction.
 */
package com.prinelio.sipstack;

import com.prinelio.sdpparser.CSdp;
import com.prinelio.sdpparser.CSdpMedia;
import com.prinelio.sipparser.CSipCSeq;
import com.prinelio.sipparser.CSipCallId;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipHeader;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipStatusLine;
import com.prinelio.sipparser.CSipUri;
import com.prinelio.sipparser.CSipVia;

import java.security.SecureRandom;
import java.util.Vector;

//
// SIP dialog class
//
class CSipDialog
{
	String m_strDisplayName;
  
	String m_strLocalId;								// (Ex. Local Id : "100", Remote Id : "101")
	String m_strLocalTag;
	/**
	 * Incremented before each INVITE and before any CreateMessage call that asks for it, so the
	 * first INVITE carries CSeq 1.
	 */
	int m_iLocalSeq = 0;
	int m_iLocalRtpPort = 0;								// Receive rtp 
	String m_strLocalDirection = "sendrecv";
  
	String m_strRemoteId;
	String m_strRemoteTag;
	int m_iRemoteSeq = 0;
	int m_iRemoteRtpPort = 0;								// Sent rtp
	String m_strRemoteIp;
	String m_strRemoteDirection;
  
	String m_strCallId;								// generated from invite message call id 
	/**
	 * Taken from the Via of the last INVITE built here; CreateMessage reuses it when asked not to
	 * create a new branch.
	 */
	String m_strBranch;								// generated from invite message branch 
	/**
	 * Only 200 counts as connected in IsConnected.
	 */
	int m_iStatusCode = 0; 								// 200 : connected
  
	CSipMessage m_clsInviteMessage;
	CSipMessage m_clsReferMessage;
	String m_strPAssertedId;
	int m_iNotifyCallId = -1;
  
	IRtp m_clsRtp = null;
  
	// Secure RTP
	String m_strSrtpSendKey = null;
	/**
	 * Taken from the remote SDP's audio crypto line by SetRemoteSdp; the send key is generated
	 * locally for each INVITE when SRTP is on.
	 */
	String m_strSrtpRecvKey = null;
	String m_strSrtpRecvAlgorithm = null;  
	/**
	 * Set only by SetRemoteSdp after the factory accepts the key; IsSrtp reports true if either
	 * flag is set.
	 */
	boolean m_bSendSrtp = false;
	boolean m_bRecvSrtp = false;

	/**
	 * Sticky: the two-argument CreateInviteMessage sets it and later one-argument calls keep
	 * adding the conference header.
	 */
	boolean m_bConference = false;
	
	/**
	 * Stays -1 until SetRemoteSdp sees an SDP body; it also stays -1 when that SDP has no audio
	 * line with a nonzero port.
	 */
	int m_iCodec = -1;
  
	boolean IsConnected()
	{
		if (this.m_iStatusCode == 200) {
			return true;
		}
		return false;
	}
	  
	//
	//	SetRemoteSdp function
	//	Parses the message body (sdp), selects the codec, sets up SRTP and
	//	calls the rtp factory to send rtp to the remote ip + port according to the remote direction.
	//	Also reads the P-Asserted-Identity header.
	//
	boolean SetRemoteSdp(CSipMessage clsMessage, IRtpFactory clsRtpFactory, CSipStackSetup clsSetup)
	{
		// Returns false with an unparsable SDP body. It returns true when the
		// message has no SDP body at all, and then only P-Asserted-Identity is applied.
		// Without a factory (no media engine) the SDP is still read.
		// Checks whether the message has a message body and message body type 
		//		Body type
		//			ex. Content-Type: application/sdp
		if ((clsMessage.m_clsContentType != null) && 
			(clsMessage.m_iContentLength > 0) && 
			(clsMessage.m_clsContentType.Equal("application", "sdp")) ) {
			// Checks whether the message body is empty  
			if (clsMessage.m_strBody == null) {
				return false;
			}
			CSdp clsSdp = new CSdp();
			if (!clsSdp.Parse(clsMessage.m_strBody)) {
				return false;
			}

			// get received(remote or far-end) ip from SDP
			this.m_strRemoteIp = clsSdp.GetIp();
			// The media address and port come from the SDP; a remote port of 0 is still stored
			// here.
			this.m_iRemoteRtpPort = clsSdp.GetPort("audio");

			// get direction "sendrecv", "sendonly", "recvonly", "inactive"
			this.m_strRemoteDirection = clsSdp.GetDirection("audio");

			this.m_strSrtpRecvKey = clsSdp.GetSrtpKey("audio");					// for SRTP
			this.m_strSrtpRecvAlgorithm = clsSdp.GetSrtpAlgorithm("audio");					// for SRTP

			// With a codec list, the first remote format that is also in the list wins. Without a
			// list, the first format 0 ends the search. If nothing matches, format 0 is used.
			int iSelectedCodec = -1;
			// Example: remote formats "8 0 18" with a codec list {0, 8} give 8, the first remote
			// format found in the list. The same formats without a list give 0. Remote "8 18"
			// without a list also falls back to 0. A non-numeric format makes Integer.parseInt
			// throw out of this method.
			for (int i=0; i<clsSdp.m_clsMediaList.size(); i++) {
				CSdpMedia clsMedia = clsSdp.m_clsMediaList.get(i);
				if (clsMedia.m_strMedia.equals("audio") && (clsMedia.m_iPort != 0)) {
					for (int j=0; j<clsMedia.m_clsFmtList.size(); j++) {
						int iCodec = Integer.parseInt(clsMedia.m_clsFmtList.get(j));
						if (clsSetup.m_arrAudioCodec != null) {
							for(int k=0;k<clsSetup.m_arrAudioCodec.length;k++){
								if (iCodec == clsSetup.m_arrAudioCodec[k]) {
									iSelectedCodec = iCodec;
									break;
								}
							}
							if (iSelectedCodec != -1) {
								break;
							}
						} else {
							if (iCodec == 0) {
								iSelectedCodec = iCodec;
								break;
							}
						}
					}

					if (iSelectedCodec == -1) {
						iSelectedCodec = 0;
					}
					// Only the first audio media line with a nonzero port is considered; later
					// audio lines are ignored.
					break;
				}
			}
			m_iCodec = iSelectedCodec;

			// Stop the media and reset SRTP before applying the new remote SDP
			if( clsRtpFactory != null && m_clsRtp != null )
			{
				// disable Srtp Recv
				clsRtpFactory.StopSend(m_clsRtp);        
				clsRtpFactory.StopPlayout(m_clsRtp);
				clsRtpFactory.DisalbeSRTPReceive(m_clsRtp);
				m_bRecvSrtp = false;		

				// set enable Srtp Recv
				if (clsSetup.m_bUseSrtp) {		
					// Receive decryption is enabled only when the SDP gave both a key and an
					// algorithm; any algorithm name other than the two listed leaves it off.
					if (this.m_strSrtpRecvKey != null && this.m_strSrtpRecvAlgorithm != null) {
						if( this.m_strSrtpRecvAlgorithm.equals("AES_CM_128_HMAC_SHA1_80") ) {
							if( clsRtpFactory.EnableSRTPReceive(m_clsRtp, this.m_strSrtpRecvKey) ) {
								m_bRecvSrtp = true;
							}
							else {
								m_bRecvSrtp = false;
							}			
						}
						else if( this.m_strSrtpRecvAlgorithm.equals("ARIA_CM_128_HMAC_SHA1_80") ) {
							if( clsRtpFactory.EnableARIAReceive(m_clsRtp, this.m_strSrtpRecvKey) ) {
								m_bRecvSrtp = true;
							}
							else {
								m_bRecvSrtp = false;
							}						
						}
					}
				}

				clsRtpFactory.DisalbeSRTPSend(m_clsRtp);      
				m_bSendSrtp = false;
				if( clsSetup.m_bUseSrtp ) {
					// The send side uses the local key with the algorithm the remote chose, so
					// with SRTP configured but no remote crypto line, sending stays plain.
					if( m_strSrtpSendKey != null && this.m_strSrtpRecvAlgorithm != null )
					{
						if( this.m_strSrtpRecvAlgorithm.equals("AES_CM_128_HMAC_SHA1_80") )
						{
							if( clsRtpFactory.EnableSRTPSend(m_clsRtp, m_strSrtpSendKey) )
								m_bSendSrtp = true;
							else
								m_bSendSrtp = false;
						}
						else if( this.m_strSrtpRecvAlgorithm.equals("ARIA_CM_128_HMAC_SHA1_80") )
						{
							if( clsRtpFactory.EnableARIASend(m_clsRtp, m_strSrtpSendKey) )
								m_bSendSrtp = true;
							else
								m_bSendSrtp = false;
						}
					}
				}  
			}

			// The remote address and codec are passed whenever a factory exists, even when no RTP
			// object is attached yet.
			if (clsRtpFactory != null) {
				clsRtpFactory.SetRemoteIP(this.m_clsRtp, this.m_strRemoteIp, this.m_iRemoteRtpPort, m_iCodec);
			}
			// The local direction mirrors the remote one: remote sendonly means play but do not
			// send, remote recvonly means send but do not play. An unrecognised direction string
			// changes nothing.
			if (this.m_strRemoteDirection != null) {
				if (this.m_strRemoteDirection.equals("sendrecv")) {
					if (!this.m_strLocalDirection.equals("sendrecv")) {
						this.m_strLocalDirection = "sendrecv";
					}
					
					if( clsRtpFactory != null && m_clsRtp != null )
					{
						clsRtpFactory.StartSend(this.m_clsRtp, this.m_strRemoteIp, this.m_iRemoteRtpPort, m_iCodec);
						clsRtpFactory.StartPlayout(this.m_clsRtp);                
					}
				}
				else if (this.m_strRemoteDirection.equals("sendonly")) {
					if (!this.m_strLocalDirection.equals("recvonly")) {
						this.m_strLocalDirection = "recvonly";
					}         
					
					if( clsRtpFactory != null && m_clsRtp != null )                
					{
						clsRtpFactory.StopSend(this.m_clsRtp);       
						clsRtpFactory.StartPlayout(this.m_clsRtp);  
					}                
				}
				else if (this.m_strRemoteDirection.equals("recvonly")) {
					if (!this.m_strLocalDirection.equals("sendonly")) {
						this.m_strLocalDirection = "sendonly";
					}                
					if( clsRtpFactory != null && m_clsRtp != null )                
					{
						clsRtpFactory.StartSend(this.m_clsRtp, this.m_strRemoteIp, this.m_iRemoteRtpPort, m_iCodec);                
						clsRtpFactory.StopPlayout(this.m_clsRtp);                
					}
				}
				else if( this.m_strRemoteDirection.equals("inactive") ) {
					if( !this.m_strLocalDirection.equals("inactive") ) {
						this.m_strLocalDirection = "inactive";
					}
					if( clsRtpFactory != null && m_clsRtp != null )                
					{
						clsRtpFactory.StopSend(this.m_clsRtp);              
						clsRtpFactory.StopPlayout(this.m_clsRtp);           
					}
				}
			}            
			else {
				// SDP without a direction attribute is treated as sendrecv for the media, but the
				// local direction field is left unchanged.
				if( clsRtpFactory != null && m_clsRtp != null )                
				{
					clsRtpFactory.StartSend(this.m_clsRtp, this.m_strRemoteIp, this.m_iRemoteRtpPort, m_iCodec);
					clsRtpFactory.StartPlayout(this.m_clsRtp);            
				}
			}
		}

        // Read even when the message has no SDP body.
        CSipHeader clsHeader = clsMessage.SelectHeader("P-Asserted-Identity");
		if ((clsHeader != null) && (clsHeader.m_strValue != null)) {
			CSipFrom clsFrom = new CSipFrom();
			if ((clsFrom.Parse(clsHeader.m_strValue, 0) != -1) && (clsFrom.m_clsUri != null)) {
 				// With a display name, that name becomes the asserted id and the URI user replaces
 				// the remote id; without one, only the URI user is stored and the remote id is
 				// kept.
 				if (clsFrom.m_strDisplayName == null) {
					this.m_strPAssertedId = clsFrom.m_clsUri.m_strUser;
 				}
 				else {
					this.m_strPAssertedId = clsFrom.m_strDisplayName;
					this.m_strRemoteId = clsFrom.m_clsUri.m_strUser;
				}
			}
		}
		return true;
    }

 	/**
 	 * Sets the conference flag, which then persists for later INVITEs on this dialog.
 	 */
 	CSipMessage CreateInviteMessage(CSipStackSetup clsSetup, boolean bConference) {
		m_bConference = bConference;
		return CreateInviteMessage(clsSetup);
	}

	CSipMessage CreateInviteMessage(CSipStackSetup clsSetup) {
		CSipMessage clsMessage = new CSipMessage();

		clsMessage.m_strSipMethod = "INVITE";
		clsMessage.m_strSipVersion = "SIP/2.0";
    	clsMessage.m_clsReqUri = CSipUri.Create("sip", this.m_strRemoteId, clsSetup.m_strSipDomain);
		// The status info is copied before the URI check, but a null URI still returns null.
		clsMessage.m_strStatusInfo = clsSetup.m_strStatusInfo;
		if (clsMessage.m_clsReqUri == null) {
			return null;
		}

	    // The counter is raised before the CSeq is built, so a later failure returning null still
	    // consumes the number.
	    this.m_iLocalSeq++;
		clsMessage.m_clsCSeq = CSipCSeq.Create(this.m_iLocalSeq, "INVITE");
		if (clsMessage.m_clsCSeq == null) {
			return null;
		}

        // Every INVITE gets a fresh Via, and its branch is saved for requests that must share it.
        CSipVia clsVia = CSipVia.Create("UDP", clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
		if (clsVia == null) {
			return null;
		}

		clsMessage.m_clsViaList = new Vector<CSipVia>();
		if (clsMessage.m_clsViaList == null) {
			return null;
		}
		clsMessage.m_clsViaList.add(clsVia);
      
		this.m_strBranch = clsVia.SelectPramemter("branch");
      
		clsMessage.m_strAllow = "UPDATE";
	    // The first INVITE generates the From tag and stores it; re-INVITEs reuse the stored tag
	    // so the dialog keeps its identity.
	    if (this.m_strLocalTag == null) {
      		clsMessage.m_clsFrom = CSipFrom.Create("sip", clsSetup.m_strDisplayName, this.m_strLocalId, clsSetup.m_strSipDomain, true);
			if (clsMessage.m_clsFrom == null) {
				return null;
			}
			this.m_strLocalTag = clsMessage.m_clsFrom.SelectPramemter("tag");
        }
		else {
      		clsMessage.m_clsFrom = CSipFrom.Create("sip", clsSetup.m_strDisplayName, this.m_strLocalId, clsSetup.m_strSipDomain, this.m_strLocalTag);
			if (clsMessage.m_clsFrom == null) {
				return null;
			}
		}

        // The To tag is added only once the remote tag is known, which is after the far end has
        // answered.
        if (this.m_strRemoteTag == null) {
      		clsMessage.m_clsTo = CSipFrom.Create("sip", null, this.m_strRemoteId, clsSetup.m_strSipDomain, false);
			if (clsMessage.m_clsTo == null) {
				return null;
			}
        }
		else {
      		clsMessage.m_clsTo = CSipFrom.Create("sip", null, this.m_strRemoteId, clsSetup.m_strSipDomain, this.m_strRemoteTag);
			if (clsMessage.m_clsTo == null) {
				return null;
			}
        }

		// The Call-ID is generated once from the local IP and then re-parsed from the stored
		// string on every re-INVITE.
		if (this.m_strCallId == null) {
			clsMessage.m_clsCallId = CSipCallId.Create(clsSetup.m_strLocalIp);
			if (clsMessage.m_clsCallId == null) {
				return null;
			}
			this.m_strCallId = clsMessage.m_clsCallId.toString();
		}
		else {
			clsMessage.m_clsCallId = new CSipCallId();
			if (clsMessage.m_clsCallId == null) {
				return null;
			}
			clsMessage.m_clsCallId.Parse(this.m_strCallId, 0);
		}

      	// The Contact is the user id at the local IP and SIP port, where the far end sends later
      	// in-dialog requests.
      	CSipFrom clsContact = CSipFrom.Create("sip", clsSetup.m_strUserId , clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
		if (clsContact == null) {
			return null;
		}

  		clsMessage.m_clsContactList = new Vector<CSipFrom>();
		if (clsMessage.m_clsContactList == null) {
			return null;
		}
		clsMessage.m_clsContactList.add(clsContact);

		if (m_bConference == true) {
			clsMessage.AddHeader("iPECS-ServiceInfo", "system_conf");
		}
    
    	CSdp clsSdp = null;
		// A new send key is created for each INVITE. Both algorithms are offered, and the
		// configured mode only decides which is listed first: "ARIA" in any case puts ARIA first,
		// and anything else puts AES first.
		if (clsSetup.m_bUseSrtp) {
			this.m_strSrtpSendKey = CreateSrtpKey();					// for SRTP
 			String[] arrAlgorithm = new String[2];
			if (clsSetup.m_strSRTPMode.equalsIgnoreCase("ARIA")) {
				arrAlgorithm[0] = "ARIA_CM_128_HMAC_SHA1_80";
				arrAlgorithm[1] = "AES_CM_128_HMAC_SHA1_80";
			}
			else {
				arrAlgorithm[0] = "AES_CM_128_HMAC_SHA1_80";
				arrAlgorithm[1] = "ARIA_CM_128_HMAC_SHA1_80";
			}
        	clsSdp = CSdp.CreateWithSrtp(clsSetup.m_strLocalIp, this.m_iLocalRtpPort, this.m_strLocalDirection, clsSetup.m_arrAudioCodec, arrAlgorithm, this.m_strSrtpSendKey);
		}
		else {
        	clsSdp = CSdp.Create(clsSetup.m_strLocalIp, this.m_iLocalRtpPort, this.m_strLocalDirection, clsSetup.m_arrAudioCodec);
		}

  		clsMessage.m_clsContentType = CSipContentType.Create("application", "sdp");
      
     	clsMessage.m_strBody = clsSdp.toString();
     
     	clsMessage.m_iContentLength = clsMessage.m_strBody.length();
		return clsMessage;
	}

	/**
	 * Unlike CreateInviteMessage, this never creates tags or a Call-ID and adds no SDP; it copies
	 * whatever the dialog fields hold. bIncreaseSeq false reuses the last CSeq number, and
	 * bNewBranch false reuses the INVITE's branch.
	 */
	CSipMessage CreateMessage(CSipStackSetup clsSetup, String strMethod, boolean bIncreaseSeq, boolean bNewBranch) {
		CSipMessage clsMessage = new CSipMessage();

		clsMessage.m_strSipMethod = strMethod;
		clsMessage.m_strSipVersion = "SIP/2.0";
    	clsMessage.m_clsReqUri = CSipUri.Create("sip", this.m_strRemoteId, clsSetup.m_strSipDomain);
		if (clsMessage.m_clsReqUri == null) {
			return null;
		}
      
	    if (bIncreaseSeq) {
		    this.m_iLocalSeq++;
        }
		clsMessage.m_clsCSeq = CSipCSeq.Create(this.m_iLocalSeq, strMethod);
		if (clsMessage.m_clsCSeq == null) {
			return null;
		}

		CSipVia clsVia = null;
        if (bNewBranch == true) {
        	clsVia = CSipVia.Create("UDP", clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
        }
		else {
			clsVia = CSipVia.Create("UDP", clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort, this.m_strBranch);
        }
		if (clsVia == null) {
			return null;
		}

		clsMessage.m_clsViaList = new Vector<CSipVia>();
		if (clsMessage.m_clsViaList == null) {
			return null;
		}
		clsMessage.m_clsViaList.add(clsVia);
      
      	clsMessage.m_clsFrom = CSipFrom.Create("sip", clsSetup.m_strDisplayName, this.m_strLocalId, clsSetup.m_strSipDomain, this.m_strLocalTag);
		if (clsMessage.m_clsFrom == null) {
			return null;
		}

      	clsMessage.m_clsTo = CSipFrom.Create("sip", null, this.m_strRemoteId, clsSetup.m_strSipDomain, this.m_strRemoteTag);
		if (clsMessage.m_clsTo == null) {
			return null;
		}

		clsMessage.m_clsCallId = new CSipCallId();
		if (clsMessage.m_clsCallId == null) {
			return null;
		}
		clsMessage.m_clsCallId.Parse(this.m_strCallId, 0);

      	CSipFrom clsContact = CSipFrom.Create("sip", clsSetup.m_strUserId , clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
		if (clsContact == null) {
			return null;
		}

  		clsMessage.m_clsContactList = new Vector<CSipFrom>();
		if (clsMessage.m_clsContactList == null) {
			return null;
		}
		clsMessage.m_clsContactList.add(clsContact);
		return clsMessage;
	}

  	CSipMessage CreateReferMessage(CSipStackSetup clsSetup, String strReferTo) {
		CSipMessage clsMessage = this.CreateMessage(clsSetup, "REFER", true, true);
		if (clsMessage == null) {
			return null;
		}

		// Refer-To names the given user at the SIP domain and server port; Referred-By names the
		// local user the same way.
		CSipFrom clsReferTo = CSipFrom.Create("sip", strReferTo, clsSetup.m_strSipDomain, clsSetup.m_iSipServerPort);
		if (clsReferTo == null) {
			return null;
		}
    	clsMessage.m_strReferTo = clsReferTo.toString();
    
    	CSipFrom clsReferredBy = CSipFrom.Create("sip", clsSetup.m_strUserId, clsSetup.m_strSipDomain, clsSetup.m_iSipServerPort);
		if (clsReferredBy == null) {
			return null;
		}
    	clsMessage.m_strReferredBy = clsReferredBy.toString();
    
		return clsMessage;
	}

  	/**
  	 * Attended transfer: the REFER goes to this dialog's peer and points it at another dialog's
  	 * remote party, with a Replaces header built from that other dialog.
  	 */
  	CSipMessage CreateReferMessage(CSipStackSetup clsSetup, CSipDialog clsDialog) {
		CSipMessage clsMessage = this.CreateMessage(clsSetup, "REFER", true, true);
		if (clsMessage == null) {
			return null;
		}

		// The target is the other dialog's remote party, not this one's.
		CSipFrom clsReferTo = CSipFrom.Create("sip", clsDialog.m_strRemoteId, clsSetup.m_strSipDomain, clsSetup.m_iSipServerPort);
		if (clsReferTo == null) {
			return null;
		}
		
		// The Replaces value is call-id;to-tag=remote tag;from-tag=local tag, so that the target
		// finds its own local and remote tags, with ';' and '=' escaped because it sits in a URI
		// header. Example: "abc%3Bto-tag%3D11%3Bfrom-tag%3D22".
		StringBuffer clsReplaces = new StringBuffer();
		clsReplaces.append(clsDialog.m_strCallId);
		clsReplaces.append("%3Bto-tag%3D");
		clsReplaces.append(clsDialog.m_strRemoteTag);
		clsReplaces.append("%3Bfrom-tag%3D");
		clsReplaces.append(clsDialog.m_strLocalTag);

  		clsReferTo.m_clsUri.AddHeaderParameter("Replaces", clsReplaces.toString());
    	clsMessage.m_strReferTo = clsReferTo.toString();
    
    	CSipFrom clsReferredBy = CSipFrom.Create("sip", clsSetup.m_strUserId , clsSetup.m_strSipDomain, clsSetup.m_iSipServerPort);
		if (clsReferredBy == null) {
			return null;
		}
    	clsMessage.m_strReferredBy = clsReferredBy.toString();
    
		return clsMessage;
	}

	CSipMessage CreateNotifyMessage(CSipStackSetup clsSetup, int iStatusCode) {
		// Each NOTIFY takes a new CSeq number and a new branch.
		CSipMessage clsMessage = this.CreateMessage(clsSetup, "NOTIFY", true, true);
		if (clsMessage == null) {
			return null;
		}

		CSipStatusLine clsStatusLine = CSipStatusLine.Create(iStatusCode);
		if (clsStatusLine == null) {
			return null;
		}

		// The body is the status line alone, as a sipfrag reporting the transfer's progress.
		String strBody = clsStatusLine.toString();
		if (strBody == null) {
			return null;
		}

		if (!clsMessage.AddHeader("Event", "refer")) {
			return null;
		}

		// 200 ends the implicit refer subscription; any other code, for example a 100 progress
		// report, keeps it active.
		if (iStatusCode == 200) {
			if (!clsMessage.AddHeader("Subscription-State", "terminated")) {
				return null;
			}
		}
		else {
			if (!clsMessage.AddHeader("Subscription-State", "active")) {
				return null;
			}
		}

		clsMessage.m_clsContentType = CSipContentType.Create("message", "sipfrag");
		if (clsMessage.m_clsContentType == null) {
			return null;
		}
		clsMessage.m_clsContentType.AddParameter("version", "2.0");

		clsMessage.m_iContentLength = strBody.length();
		clsMessage.m_strBody = strBody;
		return clsMessage;
	}
  
  boolean IsSrtp() {
    if (this.m_bSendSrtp)
      return true;
    if (this.m_bRecvSrtp)
      return true;
    
    return false;
  }
  
	/**
	 * 30 random bytes, a 16-byte key and a 14-byte salt, before Base64 encoding.
	 */
	static String CreateSrtpKey() {
		// 30 bytes encode to 40 Base64 characters, the form placed in the SDP crypto attribute.
		SecureRandom clsRandom = new SecureRandom();
		byte[] arrKey = new byte[30];
		clsRandom.nextBytes(arrKey);
	  	return CBase64.Encode(arrKey);
	}
}
