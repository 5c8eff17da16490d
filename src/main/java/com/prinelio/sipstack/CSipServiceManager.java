/*
 * Bridges a SIP stack and an application callback for short messages, voice-mail indications and
 * feature settings (call forwarding, do-not-disturb). It registers itself with the stack, sends
 * SMS as MESSAGE requests and keeps each pending SMS in a Call-ID keyed map until a final response
 * arrives. Incoming MESSAGE and NOTIFY requests are decoded, answered with 200 and passed on to
 * the callback. Three reusable SUBSCRIBE requests (general, call forward, do-not-disturb) each
 * keep their own CSeq counter and are resent with a new CSeq and Via. The forward and
 * do-not-disturb body builders also reset the general subscription's expiry, which feature-event
 * NOTIFY handling sets to zero.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipCSeq;
import com.prinelio.sipparser.CSipCallId;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipHeader;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipMessageHeaderType;
import com.prinelio.sipparser.CSipUri;
import com.prinelio.sipparser.CSipVia;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CSipServiceManager implements ISipStackCallBack
{
	/**
	 * Stack that carries every request and response built here; the constructor registers this
	 * object on it.
	 */
	private CSipStack m_clsSipStack;
	/**
	 * Setup taken from the stack; it supplies charsets, local address and port, user id, domain,
	 * subscribe period and the forward and do-not-disturb settings. It stays null when the
	 * constructor gets a null stack.
	 */
	private CSipStackSetup m_clsSetup;
	/**
	 * SMS waiting for a final response, keyed by the Call-ID string from GetKey. Every access
	 * locks on the map itself, because sends and responses can run on different threads.
	 */
	private HashMap<String, CSipSms> m_clsSmsMap = new HashMap<String, CSipSms>();
	/**
	 * When null, incoming MESSAGE and feature NOTIFY bodies are not delivered, and a MESSAGE then
	 * gets no 200 response.
	 */
	private ISipServiceCallBack m_clsCallBack = null;
	/**
	 * General SUBSCRIBE, built lazily and then reused. The forward and do-not-disturb body
	 * builders set its expiry, and an accepted feature-event NOTIFY resends it with Expires 0.
	 */
	private CSipMessage m_clsSubscribeMessage = null;
	/**
	 * CSeq counter for the general subscription, raised before each use, so the first request
	 * carries 1.
	 */
	private int m_iSubscribeSeq = 0;
	/**
	 * Its Call-ID lets RecvRequest answer NOTIFYs that belong to this subscription.
	 */
	private CSipMessage m_clsDoNotDisturbSubscribeMessage = null;
	private int m_iDoNotDisturbSubscribeSeq = 0;
	private CSipMessage m_clsCallForwardSubscribeMessage = null;
	private int m_iCallForwardSubscribeSeq = 0;
	
	/**
	 * Package-private; the manager is only built with a stack, and it copies that stack's setup
	 * for later use.
	 */
	CSipServiceManager(CSipStack clsSipStack)
	{
		m_clsSipStack = clsSipStack;
		if (m_clsSipStack != null) {
			m_clsSipStack.AddCallBack(this);
			m_clsSetup = m_clsSipStack.m_clsSetup;
		}
	}

	/**
	 * Rejects a negative id, a null callee or text, and an id already pending (see IsExist). The
	 * text is encoded in the SMS charset and then Base64. If encoding throws, for example on an
	 * unknown charset name, the plain text stays in the SMS. Returns true once the request is
	 * handed to the stack, not on delivery.
	 */
	public boolean SendSms(int iSmsId, String strCaller, String strCallee, String strSms)
	{
		if (iSmsId < 0 || strCallee == null || strSms == null) return false;
		if (IsExist(iSmsId)) return false;
		CSipSms clsSms = new CSipSms();
		clsSms.m_iId = iSmsId;
		clsSms.m_strCaller = strCaller;
		clsSms.m_strCallee = strCallee;
		clsSms.m_strSms = strSms;
		try
		{
			// Falls back to EUC-KR when no SMS charset is set; the xml MESSAGE branch of
			// RecvRequest decodes with the same rule, so both directions agree.
			byte [] arrSms = strSms.getBytes(m_clsSetup.m_strSMSCharSet == null ? "EUC-KR" : m_clsSetup.m_strSMSCharSet);
			clsSms.m_strSms = CBase64.Encode(arrSms);
		}
		catch (Exception e) {}

		// A null request means nothing is stored or sent, so the id stays free.
		CSipMessage clsMessage = clsSms.CreateMessage(m_clsSetup);
		if (clsMessage == null) return false;
		
		String strKey = GetKey(clsMessage);
		
		// The entry is stored before sending, so a response that comes back quickly on another
		// thread already finds it in RecvResponse.
		synchronized(m_clsSmsMap) {
			m_clsSmsMap.put(strKey, clsSms);
		}
		
		m_clsSipStack.SendMessage(clsMessage);
		return true;
	}

	/**
	 * Variant for several callees: it sets m_arrCallee instead of m_strCallee. It returns the
	 * Call-ID key, or null on any rejection.
	 */
	public String SendSms(int iSmsId, String strCaller, String[] arrCallee, String strSms)
	{
		if (iSmsId < 0 || arrCallee == null || arrCallee.length == 0 || strSms == null) return null;
		if (IsExist(iSmsId)) return null;
		CSipSms clsSms = new CSipSms();
		clsSms.m_iId = iSmsId;
		clsSms.m_strCaller = strCaller;
		clsSms.m_arrCallee = arrCallee;
		clsSms.m_strSms = strSms;
		try
		{
			byte [] arrSms = strSms.getBytes(m_clsSetup.m_strSMSCharSet == null ? "EUC-KR" : m_clsSetup.m_strSMSCharSet);
			clsSms.m_strSms = CBase64.Encode(arrSms);
		}
		catch (Exception e) {}

		CSipMessage clsMessage = clsSms.CreateMessage(m_clsSetup);
		if (clsMessage == null) return null;
		
		String strKey = GetKey(clsMessage);
		
		synchronized(m_clsSmsMap) {
			m_clsSmsMap.put(strKey, clsSms);
		}
		
		m_clsSipStack.SendMessage(clsMessage);
		// This key is the same string later passed to SentSms, so callers can match results to
		// this send.
		return strKey;
	}
	
	public void SetCallBack(ISipServiceCallBack clsCallBack)
	{
		m_clsCallBack = clsCallBack;
	}
	
	/**
	 * A response carries the Call-ID of its request, so this string links a MESSAGE response to
	 * its stored SMS.
	 */
	String GetKey(CSipMessage clsMessage)
	{
		return clsMessage.m_clsCallId.toString();
	}
	
	@Override
	public boolean RecvRequest(CSipMessage clsMessage) {
		
		if (clsMessage.IsMethod("MESSAGE")) {
			if (m_clsCallBack != null) {
				String strCaller;
				String strMessage;
				String strDisplayName = "";
				if (clsMessage.m_clsContentType == null) return false;
				// Plain text: the sender comes from the Reply-To header rather than From, and its
				// display name is URL-decoded (setup charset, default UTF-8). If decoding fails,
				// the name stays empty.
				if (clsMessage.m_clsContentType.Equal("text", "plain")) {
					if (clsMessage.m_strBody == null) return false;

					CSipHeader clsHeader = clsMessage.SelectHeader("Reply-To");
					if (clsHeader == null) return false;
					CSipFrom clsReplyTo = new CSipFrom();
					if (clsReplyTo.Parse(clsHeader.m_strValue, 0) == -1) return false;
					if (clsReplyTo.m_clsUri == null || clsReplyTo.m_clsUri.m_strUser == null) return false;
					strCaller = clsReplyTo.m_clsUri.m_strUser;

					strMessage = clsMessage.m_strBody;
					
					if (clsReplyTo.m_strDisplayName != null) {
						try {
							strDisplayName = URLDecoder.decode(clsReplyTo.m_strDisplayName, m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet);
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
					
					if (m_clsCallBack != null) {
						// The 200 response is sent before the callback runs, so a slow or failing
						// callback does not delay the answer.
						CSipMessage clsResponse = clsMessage.CreateResponse(200, null);
						m_clsSipStack.SendMessage(clsResponse);

						m_clsCallBack.RecvSms(strCaller, strDisplayName, strMessage);
						
						return true;
					}
				} else if (clsMessage.m_clsContentType.Equal("application", "xnpim+xml")) {
					if (clsMessage.m_clsFrom == null || clsMessage.m_clsFrom.m_clsUri == null
							|| clsMessage.m_clsFrom.m_clsUri.m_strUser == null)
							return false;
					strCaller = clsMessage.m_clsFrom.m_clsUri.m_strUser;
					if (clsMessage.m_clsFrom.m_strDisplayName != null) {
						try {
							strDisplayName = URLDecoder.decode(clsMessage.m_clsFrom.m_strDisplayName, m_clsSetup.m_strCharSet == null ? "UTF-8" : m_clsSetup.m_strCharSet);
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						// Refuse document type declarations so that external entities are never resolved
						try {
							dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (Exception e) {
							// Parsers that do not know this feature name throw; the fallback then
							// only turns off expansion of entity references.
							dbf.setExpandEntityReferences(false);
						}
						DocumentBuilder parser = dbf.newDocumentBuilder();
						Document dc = parser.parse(new InputSource(new StringReader(clsMessage.m_strBody)));
					
						NodeList clsList = dc.getElementsByTagName("sendMessage");

						// With no sendMessage element, item(0) is null and the
						// NullPointerException, like any parse error, ends at the catch below with
						// false and no response.
						NamedNodeMap clsMap = clsList.item(0).getAttributes();
						Node clsNode = clsMap.getNamedItem("context");
						
						byte [] arrData = CBase64.Decode(clsNode.getNodeValue());
						strMessage = new String(arrData, m_clsSetup.m_strSMSCharSet == null ? "EUC-KR" : m_clsSetup.m_strSMSCharSet);
						if (m_clsCallBack != null) {
							CSipMessage clsResponse = clsMessage.CreateResponse(200, null);
							m_clsSipStack.SendMessage(clsResponse);
							
							m_clsCallBack.RecvSms(strCaller, strDisplayName, strMessage);
							
							return true;
						} else {
							return false;
						}
					}catch (Exception e) {
						return false;
					}
				}
			}
		} else if (clsMessage.IsMethod("NOTIFY")) {
			if (m_clsCallBack != null) {
				String strStatus, strForwardType, strForwardTo;				
				if (clsMessage.m_clsContentType != null) {
					if (clsMessage.m_clsContentType.Equal("application", "simple-message-summary")) {
						// A message-summary body is parsed as header lines; both Messages-Waiting
						// and Voice-Message must be present, or the NOTIFY is not answered in this
						// branch.
						CSipMessageHeaderType clsBody = new CSipMessageHeaderType();
						clsBody.Parse(clsMessage.m_strBody);
						CSipHeader clsMessagesWaiting = clsBody.SelectHeader("Messages-Waiting");
						CSipHeader clsVoiceMessage = clsBody.SelectHeader("Voice-Message");
						if (clsMessagesWaiting != null && clsVoiceMessage != null) {
							
							CSipMessage clsResponse = clsMessage.CreateResponse(200, null);
							m_clsSipStack.SendMessage(clsResponse);

							m_clsCallBack.RecvNotify("Voice-Message", clsMessagesWaiting.m_strValue, clsVoiceMessage.m_strValue, "");
						}
					} else if (clsMessage.m_clsContentType.Equal("application", "x-as-feature-event+xml")) {
						// A feature-event NOTIFY without a From user is rejected with false.
						if (clsMessage.m_clsFrom == null || clsMessage.m_clsFrom.m_clsUri == null
								|| clsMessage.m_clsFrom.m_clsUri.m_strUser == null)
							return false;
						try {
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							// Refuse document type declarations so that external entities are never resolved
							try {
								dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
							} catch (Exception e) {
								dbf.setExpandEntityReferences(false);
							}
							DocumentBuilder parser = dbf.newDocumentBuilder();
							Document dc = parser.parse(new InputSource(new StringReader(clsMessage.m_strBody)));
						
							Node node = null;
							Element fstElmnt;
							// Only the first DoNotDisturbEvent is read. A missing doNotDisturbOn
							// element makes item(0) null, which throws and returns false.
							node = dc.getElementsByTagName("DoNotDisturbEvent").item(0);
							if(node != null){
								fstElmnt = (Element)node;
								NodeList nameList = fstElmnt.getElementsByTagName("doNotDisturbOn").item(0).getChildNodes();
								strStatus = nameList.item(0).getNodeValue();
								// The 200 response and the unsubscribe happen only when the
								// callback accepts the event. Otherwise the NOTIFY is still
								// reported as handled.
								if (m_clsCallBack.RecvNotify("DoNotDisturbEvent", strStatus, "", "")) {
									
									CSipMessage clsResponse = clsMessage.CreateResponse(200, null);
									m_clsSipStack.SendMessage(clsResponse);

									if (m_clsSubscribeMessage == null)
										m_clsSubscribeMessage = CreateSubscribeMessage();
									// Turns the general subscription into an unsubscribe: next
									// CSeq, Expires 0, no body. Example: with a period of 3600,
									// the first accepted event sends CSeq n+1 with Expires 0.
									// Later events send nothing until a body builder sets the
									// period again.
									if (m_clsSubscribeMessage.m_iExpires != 0){
										m_iSubscribeSeq += 1;
										m_clsSubscribeMessage.m_clsCSeq.m_iDigit = m_iSubscribeSeq;
										m_clsSubscribeMessage.m_iExpires = 0;
										m_clsSubscribeMessage.m_strBody = null;
										m_clsSubscribeMessage.m_clsContentType = null;
										m_clsSubscribeMessage.m_iContentLength = 0;
										m_clsSipStack.SendMessage(m_clsSubscribeMessage);
										return true;
									}
								}
								return true;
							}
							node = dc.getElementsByTagName("ForwardingEvent").item(0);
							if (node != null) {
								NodeList nameList = null;
								fstElmnt = (Element)node;
								nameList = fstElmnt.getElementsByTagName("forwardStatus").item(0).getChildNodes();
								// An empty element such as forwardTo with no text yields an empty
								// string, but a missing element still throws and returns false.
								strStatus = nameList != null && nameList.item(0) != null ? nameList.item(0).getNodeValue() :"";
								nameList = fstElmnt.getElementsByTagName("forwardingType").item(0).getChildNodes();
								strForwardType = nameList != null && nameList.item(0) != null ? nameList.item(0).getNodeValue() : "";
								nameList = fstElmnt.getElementsByTagName("forwardTo").item(0).getChildNodes();
								strForwardTo = nameList != null && nameList.item(0) != null ? nameList.item(0).getNodeValue() : "";
								if (m_clsCallBack.RecvNotify("ForwardingEvent", strStatus, strForwardType, strForwardTo)) {

									CSipMessage clsResponse = clsMessage.CreateResponse(200, null);
									m_clsSipStack.SendMessage(clsResponse);
									
									if (m_clsSubscribeMessage == null)
										m_clsSubscribeMessage = CreateSubscribeMessage();
									if (m_clsSubscribeMessage.m_iExpires != 0){
										m_iSubscribeSeq += 1;
										m_clsSubscribeMessage.m_clsCSeq.m_iDigit = m_iSubscribeSeq;
										m_clsSubscribeMessage.m_iExpires = 0;
										m_clsSubscribeMessage.m_strBody = null;
										m_clsSubscribeMessage.m_clsContentType = null;
										m_clsSubscribeMessage.m_iContentLength = 0;
										m_clsSipStack.SendMessage(m_clsSubscribeMessage);
									}
								}
								return true;
							}
						}catch (Exception e) {
							return false;
						}							
					}
				}
			}
			// Reached when no content branch returned. A NOTIFY with the same Call-ID as the
			// call-forward or do-not-disturb subscription is answered with 200 without calling the
			// callback.
			if (m_clsCallForwardSubscribeMessage != null) {
				if (m_clsCallForwardSubscribeMessage.m_clsCallId.Equal(clsMessage.m_clsCallId)) {
					CSipMessage clsResponse = clsMessage.CreateResponse(200, null);
					m_clsSipStack.SendMessage(clsResponse);
					return true;
				}
			}
			if (m_clsDoNotDisturbSubscribeMessage != null) {
				if (m_clsDoNotDisturbSubscribeMessage.m_clsCallId.Equal(clsMessage.m_clsCallId)) {
					CSipMessage clsResponse = clsMessage.CreateResponse(200, null);
					m_clsSipStack.SendMessage(clsResponse);
					return true;
				}
			}
			return true;
		} else return false;
		// Reached only by MESSAGE paths that neither answered nor returned, such as an unknown
		// content type or a missing callback.
		return false;
	}

	/**
	 * Handles only responses that IsMethod matches to MESSAGE. The callback sees every status,
	 * provisional ones too. The entry is dropped only on a final status: 100 keeps it, 202 or 404
	 * removes it and frees the id.
	 */
	@Override
	public boolean RecvResponse(CSipMessage clsMessage)
	{
		if (clsMessage.IsMethod("MESSAGE")) {
			String strKey = GetKey(clsMessage);
			CSipSms clsSms;
			synchronized(m_clsSmsMap) {
				// An empty map means the response cannot belong to any send made here.
				if (m_clsSmsMap.size() == 0) return false;
				clsSms = m_clsSmsMap.get(strKey);
			}
			if (clsSms == null) return false;
			
			if (m_clsCallBack != null)
				m_clsCallBack.SentSms(clsMessage.m_iStatusCode, clsSms.m_iId, strKey);
			if (clsMessage.m_iStatusCode >= 200) {
				synchronized(m_clsSmsMap) {
					m_clsSmsMap.remove(strKey);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Linear scan over pending SMS comparing ids. The cost grows with the number of unanswered
	 * messages.
	 */
	private boolean IsExist(int iSmsId)
	{
		boolean bRes = false;
		synchronized(m_clsSmsMap) {
			if (m_clsSmsMap.size() > 0) {
				Set<Map.Entry<String, CSipSms>> clsSet = m_clsSmsMap.entrySet();
				Iterator<Map.Entry<String,CSipSms>> clsIterator = clsSet.iterator();
				while (clsIterator.hasNext()) {
					Map.Entry<String,CSipSms> clsEntry = clsIterator.next();
					if (clsEntry.getValue().m_iId == iSmsId) {
						bRes = true;
						break;
					}
				}
			}
		}
		return bRes;
	}

	/**
	 * The first call builds and sends the request. If building fails, the field stays null,
	 * nothing is sent, true is still returned and the next call tries again. Later calls keep the
	 * Call-ID, From and Contact. They take the next CSeq and a single new Via, and rebuild the
	 * body from the current setup so changed forwarding settings are sent.
	 */
	public boolean ExecuteCallForwardSubscirbe() {
		if (m_clsSipStack.m_clsSipLog != null)
			m_clsSipStack.m_clsSipLog.DebugLog("ExecuteCallForwardSubscirbe()");
		if (m_clsCallForwardSubscribeMessage == null) {
			if (m_clsSetup != null) {
				m_clsCallForwardSubscribeMessage = CreateCallForwardSubscribeMessage();
				if (m_clsCallForwardSubscribeMessage != null) {
					m_clsSipStack.SendMessage(m_clsCallForwardSubscribeMessage);
				}
			}
		} else {
			m_iCallForwardSubscribeSeq += 1;
			m_clsCallForwardSubscribeMessage.m_clsCSeq = CSipCSeq.Create(m_iCallForwardSubscribeSeq, "SUBSCRIBE");
			if (m_clsCallForwardSubscribeMessage.m_clsCSeq == null) return false;
			
			m_clsCallForwardSubscribeMessage.m_clsViaList.clear();
			CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
			if (clsVia == null) return false;
			
			m_clsCallForwardSubscribeMessage.m_clsViaList.add(clsVia);
			SetCallForwardSubscirbeBody(m_clsCallForwardSubscribeMessage);
			m_clsSipStack.SendMessage(m_clsCallForwardSubscribeMessage);
		}
		
		return true;
	}

	/**
	 * Returns null unless both a forwarding type and a forwarding target are set. The CSeq counter
	 * is raised before later steps can fail, so a failed build can leave a gap in the numbers.
	 */
	CSipMessage CreateCallForwardSubscribeMessage() {
		if (m_clsSetup.m_strCallForwardingType == null || m_clsSetup.m_strCallForwardingUserId == null)
			return null;
		CSipMessage clsMessage = new CSipMessage();
		
		clsMessage.m_strSipMethod = "SUBSCRIBE";
		clsMessage.m_strSipVersion = "SIP/2.0";
		clsMessage.m_clsReqUri = CSipUri.Create("sip", m_clsSetup.m_strSipDomain);
		if (clsMessage.m_clsReqUri == null) return null;
		
		m_iCallForwardSubscribeSeq += 1;
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iCallForwardSubscribeSeq,"SUBSCRIBE");
		if (clsMessage.m_clsCSeq == null) return null;
		
		CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
		if (clsVia == null) return null;
		
		clsMessage.m_clsViaList = new Vector<CSipVia>();
		if (clsMessage.m_clsViaList == null) return null;
		clsMessage.m_clsViaList.add(clsVia);
		
		clsMessage.m_clsFrom = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, true);
		
		// A new Call-ID made from the local IP; it is kept for the life of this subscription and
		// used to match its NOTIFYs.
		clsMessage.m_clsCallId = CSipCallId.Create(m_clsSetup.m_strLocalIp);
		
		CSipFrom clsContact = CSipFrom.Create("sip", m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp,
				m_clsSetup.m_iLocalSipPort);
		if (clsContact == null) return null;
		
		clsMessage.m_clsContactList = new Vector<CSipFrom>();
		if (clsMessage.m_clsContactList == null) return null;
		clsMessage.m_clsContactList.add(clsContact);
		
		// All three subscriptions carry the same Event value. Incoming NOTIFYs are told apart by
		// content type and Call-ID, not by this header.
		clsMessage.AddHeader("Event", "ipecs-feature-event");
		
		SetCallForwardSubscirbeBody(clsMessage);
		
		return clsMessage;
	}
	
	/**
	 * Sets To, expiry, content type and an xml SetForwarding body from the current setup, with the
	 * ring count fixed at 3. Content-Length uses the character count, which equals the byte count
	 * only for single-byte text.
	 */
	void SetCallForwardSubscirbeBody(CSipMessage clsMessage) {

		clsMessage.m_clsTo = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, false);

		clsMessage.m_iExpires = m_clsSetup.m_iCallForwardSubscribePeriod;
		
		clsMessage.m_clsContentType = CSipContentType.Create("application", "x-as-feature-event+xml");

		clsMessage.m_strBody = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n"
				+ "<SetForwarding xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\r\n"
				+ "<device>" + m_clsSetup.m_strUserId + "</device>\r\n"
				+ "<forwardingType>" + m_clsSetup.m_strCallForwardingType + "</forwardingType>\r\n"
				+ "<activateForward>" + (m_clsSetup.m_bCallForwarding ? "true" : "false") + "</activateForward>\r\n"
				+ "<forwardDN>" + m_clsSetup.m_strCallForwardingUserId + "</forwardDN>\r\n"
				+ "<ringCount>" + "3" + "</ringCount>\r\n"
				+ "</SetForwarding>\r\n";
		
		clsMessage.m_iContentLength = clsMessage.m_strBody.length();

		// Side effect: makes sure the general subscription exists and restores its expiry to the
		// period, so the next accepted feature-event NOTIFY again sends an unsubscribe.
		if (m_clsSubscribeMessage == null)
			m_clsSubscribeMessage = CreateSubscribeMessage();
		m_clsSubscribeMessage.m_iExpires = m_clsSetup.m_iCallForwardSubscribePeriod;
	}
	
	/**
	 * Same create-or-resend pattern as the call-forward subscription, for the general subscription
	 * without a body.
	 */
	public boolean ExecuteSubscirbe() {
		if (m_clsSipStack.m_clsSipLog != null)
			m_clsSipStack.m_clsSipLog.DebugLog("ExecuteSubscirbe()");
		if (m_clsSubscribeMessage == null) {
			if (m_clsSetup != null) {
				m_clsSubscribeMessage = CreateSubscribeMessage();
				if (m_clsSubscribeMessage != null) {
					m_clsSipStack.SendMessage(m_clsSubscribeMessage);
				}
			}
		} else {
			m_iSubscribeSeq += 1;
			m_clsSubscribeMessage.m_clsCSeq = CSipCSeq.Create(m_iSubscribeSeq, "SUBSCRIBE");
			if (m_clsSubscribeMessage.m_clsCSeq == null) return false;
			
			m_clsSubscribeMessage.m_clsViaList.clear();
			CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
			if (clsVia == null) return false;
			
			m_clsSubscribeMessage.m_clsViaList.add(clsVia);
			SetSubscribeBody(m_clsSubscribeMessage);
			m_clsSipStack.SendMessage(m_clsSubscribeMessage);
		}
		
		return true;
	}

	/**
	 * Unlike the call-forward builder, it needs no feature settings; it fails only when a URI,
	 * CSeq, Via or Contact cannot be created.
	 */
	CSipMessage CreateSubscribeMessage() {
		CSipMessage clsMessage = new CSipMessage();
		
		clsMessage.m_strSipMethod = "SUBSCRIBE";
		clsMessage.m_strSipVersion = "SIP/2.0";
		clsMessage.m_clsReqUri = CSipUri.Create("sip", m_clsSetup.m_strSipDomain);
		if (clsMessage.m_clsReqUri == null) return null;
		
		m_iSubscribeSeq += 1;
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iSubscribeSeq, "SUBSCRIBE");
		if (clsMessage.m_clsCSeq == null) return null;
		
		CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
		if (clsVia == null) return null;
		
		clsMessage.m_clsViaList = new Vector<CSipVia>();
		if (clsMessage.m_clsViaList == null) return null;
		clsMessage.m_clsViaList.add(clsVia);
		
		clsMessage.m_clsFrom = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, true);
		
		clsMessage.m_clsCallId = CSipCallId.Create(m_clsSetup.m_strLocalIp);
		
		CSipFrom clsContact = CSipFrom.Create("sip", m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp,
				m_clsSetup.m_iLocalSipPort);
		if (clsContact == null) return null;
		
		clsMessage.m_clsContactList = new Vector<CSipFrom>();
		if (clsMessage.m_clsContactList == null) return null;
		clsMessage.m_clsContactList.add(clsContact);
		
		clsMessage.AddHeader("Event", "ipecs-feature-event");
		
		SetSubscribeBody(clsMessage);
		
		return clsMessage;
	}
	
	/**
	 * The expiry comes from the call-forward period too. The body and content type are not
	 * touched, so on resend they keep whatever the message already holds.
	 */
	void SetSubscribeBody(CSipMessage clsMessage) {

		clsMessage.m_clsTo = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, false);

		clsMessage.m_iExpires = m_clsSetup.m_iCallForwardSubscribePeriod;
		
		clsMessage.m_iContentLength = 0;
	}
	
	/**
	 * Same create-or-resend pattern as the other two subscriptions, using its own CSeq counter.
	 */
	public boolean ExecuteDoNotDisturbSubscirbe() {
		if (m_clsSipStack.m_clsSipLog != null)
			m_clsSipStack.m_clsSipLog.DebugLog("ExecuteDoNotDisturbSubscirbe()");
		if (m_clsDoNotDisturbSubscribeMessage == null) {
			if (m_clsSetup != null) {
				m_clsDoNotDisturbSubscribeMessage = CreateDoNotDisturbSubscribeMessage();
				if (m_clsDoNotDisturbSubscribeMessage != null) {
					m_clsSipStack.SendMessage(m_clsDoNotDisturbSubscribeMessage);
				}
			}
		} else {
			m_iDoNotDisturbSubscribeSeq += 1;
			m_clsDoNotDisturbSubscribeMessage.m_clsCSeq = CSipCSeq.Create(m_iDoNotDisturbSubscribeSeq, "SUBSCRIBE");
			if (m_clsDoNotDisturbSubscribeMessage.m_clsCSeq == null) return false;
			
			m_clsDoNotDisturbSubscribeMessage.m_clsViaList.clear();
			CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
			if (clsVia == null) return false;
			
			m_clsDoNotDisturbSubscribeMessage.m_clsViaList.add(clsVia);
			SetDoNotDisturbBody(m_clsDoNotDisturbSubscribeMessage);
			m_clsSipStack.SendMessage(m_clsDoNotDisturbSubscribeMessage);
		}
		
		return true;
	}

	/**
	 * Every failed step returns null after the counter has already been raised.
	 */
	CSipMessage CreateDoNotDisturbSubscribeMessage() {
		CSipMessage clsMessage = new CSipMessage();
		
		clsMessage.m_strSipMethod = "SUBSCRIBE";
		clsMessage.m_strSipVersion = "SIP/2.0";
		clsMessage.m_clsReqUri = CSipUri.Create("sip", m_clsSetup.m_strSipDomain);
		if (clsMessage.m_clsReqUri == null) return null;
		
		m_iDoNotDisturbSubscribeSeq += 1;
		clsMessage.m_clsCSeq = CSipCSeq.Create(m_iDoNotDisturbSubscribeSeq,"SUBSCRIBE");
		if (clsMessage.m_clsCSeq == null) return null;
		
		CSipVia clsVia = CSipVia.Create("UDP", m_clsSetup.m_strLocalIp, m_clsSetup.m_iLocalSipPort);
		if (clsVia == null) return null;
		
		clsMessage.m_clsViaList = new Vector<CSipVia>();
		if (clsMessage.m_clsViaList == null) return null;
		clsMessage.m_clsViaList.add(clsVia);
		
		clsMessage.m_clsFrom = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, true);
		
		clsMessage.m_clsCallId = CSipCallId.Create(m_clsSetup.m_strLocalIp);
		
		CSipFrom clsContact = CSipFrom.Create("sip", m_clsSetup.m_strUserId, m_clsSetup.m_strLocalIp,
				m_clsSetup.m_iLocalSipPort);
		if (clsContact == null) return null;
		
		clsMessage.m_clsContactList = new Vector<CSipFrom>();
		if (clsMessage.m_clsContactList == null) return null;
		clsMessage.m_clsContactList.add(clsContact);
		
		clsMessage.AddHeader("Event", "ipecs-feature-event");
		
		SetDoNotDisturbBody(clsMessage);
		
		return clsMessage;
	}
	
	/**
	 * Builds an xml SetDoNotDisturb body from the user id and the current do-not-disturb flag.
	 * Like the call-forward builder, it also restores the general subscription's expiry.
	 */
	void SetDoNotDisturbBody(CSipMessage clsMessage) {

		clsMessage.m_clsTo = CSipFrom.Create("sip", m_clsSetup.m_strDisplayName, m_clsSetup.m_strUserId, m_clsSetup.m_strSipDomain, false);

		clsMessage.m_iExpires = m_clsSetup.m_iCallForwardSubscribePeriod;
		
		clsMessage.m_clsContentType = CSipContentType.Create("application", "x-as-feature-event+xml");

		clsMessage.m_strBody = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n"
				+ "<SetDoNotDisturb xmlns=\"http://www.ecma-international.org/standards/ecma-323/csta/ed3\">\r\n"
				+ "<device>" + m_clsSetup.m_strUserId + "</device>\r\n"
				+ "<doNotDisturbOn>" + (m_clsSetup.m_bDoNotDisturb ? "true" : "false") + "</doNotDisturbOn>\r\n"
				+ "</SetDoNotDisturb>\r\n";
		
		clsMessage.m_iContentLength = clsMessage.m_strBody.length();

		if (m_clsSubscribeMessage == null)
			m_clsSubscribeMessage = CreateSubscribeMessage();
		m_clsSubscribeMessage.m_iExpires = m_clsSetup.m_iCallForwardSubscribePeriod;
	}
}
