/*
 * Exercises CSipMessage parsing and serialization with one INVITE whose headers mix letter case,
 * compact names, comma-joined values and a quoted comma. It then covers building responses, digest
 * credentials checked against an MD5 computed here, sipfrag status lines, the Reason header and
 * the Replaces header. The Parse helper asserts that the return value is not -1, the parser's
 * failure result, and the malformed-input test relies on that same value.
 */
package com.prinelio.sipparser;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;

public class CSipMessageTest
{
    /**
     * Lowercase "via" carries two comma-separated entries, "FROM" is all caps, the display name
     * holds a comma inside quotes, and "m" is the compact Contact name. The parser must therefore
     * split only on commas outside quotes and match header names without regard to case.
     * Content-Length 4 matches the body "v=0\n".
     */
    private static final String m_strInvite = "INVITE sip:1002@example.com;transport=udp SIP/2.0\r\n"
        + "via: SIP/2.0/UDP 10.0.0.9:5060;branch=z9hG4bKp1;received=10.0.0.9, SIP/2.0/UDP 10.0.0.5:5062;rport=5062;branch=z9hG4bKc1\r\n"
        + "FROM: \"Doe, John\" <sip:1001@example.com>;tag=a1\r\n"
        + "To: Bob <sip:1002@example.com>\r\n"
        + "Call-ID: abc@10.0.0.5\r\nCSeq: 5 INVITE\r\nMax-Forwards: 70\r\n"
        + "Contact: <sip:1001@10.0.0.5:5062>;expires=60\r\nm: sip:1001@10.0.0.6;expires=30\r\n"
        + "P-Asserted-Identity: <sip:1001@example.com>\r\nContent-Type: application/sdp\r\nContent-Length: 4\r\n\r\nv=0\n";

    private static CSipMessage Parse(String strText)
    {
        CSipMessage clsMessage = new CSipMessage();
        assertNotEquals(-1, clsMessage.Parse(strText));
        return clsMessage;
    }

    private static String Md5(String strText) throws Exception
    {
        // %032x pads to 32 hex digits, because BigInteger drops leading zero bytes of the digest.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(strText.getBytes("UTF-8"))));
    }

    @Test
    public void testRequestReadAndWrittenBack()
    {
        CSipMessage clsMessage = Parse(m_strInvite);
        assertEquals("INVITE", clsMessage.m_strSipMethod);
        // Parameter lookup ignores case: "TRANSPORT" finds transport=udp.
        assertEquals("udp", clsMessage.m_clsReqUri.SelectPramemter("TRANSPORT"));
        assertEquals("Doe, John", clsMessage.m_clsFrom.m_strDisplayName);
        assertEquals("a1", clsMessage.m_clsFrom.SelectPramemter("tag"));
        assertEquals("Bob", clsMessage.m_clsTo.m_strDisplayName);
        assertEquals(2, clsMessage.m_clsViaList.size());
        assertEquals(5062, clsMessage.m_clsViaList.get(1).m_iPort);
        assertEquals("z9hG4bKc1", clsMessage.m_clsViaList.get(1).SelectPramemter("branch"));
        // The second contact comes from the compact "m" header and is appended after the Contact
        // header's entry.
        assertEquals(2, clsMessage.m_clsContactList.size());
        assertEquals("30", clsMessage.m_clsContactList.get(1).SelectPramemter("expires"));
        assertEquals("10.0.0.6", clsMessage.m_clsContactList.get(1).m_clsUri.m_strHost);
        assertEquals(5, clsMessage.m_clsCSeq.m_iDigit);
        // The header is found by its lowercase name and kept as an unparsed value, so the angle
        // brackets are stripped here before comparing.
        assertEquals("sip:1001@example.com", clsMessage.SelectHeader("p-asserted-identity").m_strValue.replaceAll("[<>]", ""));
        assertEquals("v=0\n", clsMessage.m_strBody);

        // A round trip must be stable: the re-parsed copy has to serialize to the same text. Via
        // and Contact are written one per line under their full names, which gives two lines each;
        // the split count minus one is the number of occurrences.
        String strText = clsMessage.toString();
        CSipMessage clsCopy = Parse(strText);
        assertEquals(strText, clsCopy.toString());
        assertEquals(2, strText.split("\r\nVia: ").length - 1);
        assertEquals(2, strText.split("\r\nContact: ").length - 1);

        // Content-Length counts the UTF-8 bytes of the body, not its characters.
        clsMessage.m_strBody = "\uAE40\uCCA0\uC218";
        // The three characters each take 3 bytes in UTF-8, so the count is 3 × 3 = 9 rather than
        // 3.
        assertTrue(clsMessage.toString().contains("\r\nContent-Length: 9\r\n"));
    }

    @Test
    public void testResponseAndCreateResponse()
    {
        CSipMessage clsRequest = Parse(m_strInvite);
        // The tag goes only into the response's To header; the request's To still has no tag, so
        // the response does not share that header object with the request.
        CSipMessage clsResponse = clsRequest.CreateResponse(180, "t1");
        assertEquals("t1", clsResponse.m_clsTo.SelectPramemter("tag"));
        assertNull(clsRequest.m_clsTo.SelectPramemter("tag"));
        CSipMessage clsRead = Parse(clsResponse.toString());
        assertEquals(180, clsRead.m_iStatusCode);
        // The reason phrase is filled in from the status code 180.
        assertEquals("Ringing", clsRead.m_strReasonPhrase);
        // On a response, IsMethod matches the CSeq method.
        assertTrue(clsRead.IsMethod("INVITE"));
        assertEquals(2, clsRead.m_clsViaList.size());
        // With no Server-Info header, m_bEnabled is true; the value "disabled" turns it off.
        assertTrue(clsRead.m_clsServerInfo.m_bEnabled);

        CSipMessage clsTagged = clsRead.CreateResponse(200, "t2");
        // A To header that already carries a tag keeps it: "t2" is neither used nor added as a
        // second parameter.
        assertEquals("t1", clsTagged.m_clsTo.SelectPramemter("tag"));
        assertEquals(1, clsTagged.m_clsTo.m_clsParamList.size());

        clsRead = Parse("SIP/2.0 200 OK\r\nServer-Info: disabled\r\nCSeq: 1 REGISTER\r\n\r\n");
        assertFalse(clsRead.m_clsServerInfo.m_bEnabled);
    }

    @Test
    public void testMalformedStartLineAndHeader()
    {
        // Each of these fails with -1: an unknown start line, a non-numeric status code, a header
        // with no colon, and a Via value that does not parse.
        assertEquals(-1, new CSipMessage().Parse("HELLO\r\n\r\n"));
        assertEquals(-1, new CSipMessage().Parse("SIP/2.0 abc OK\r\n\r\n"));
        assertEquals(-1, new CSipMessage().Parse("INVITE sip:1@h SIP/2.0\r\nno colon here\r\n\r\n"));
        assertEquals(-1, new CSipMessage().Parse("INVITE sip:1@h SIP/2.0\r\nVia: bogus\r\n\r\n"));
    }

    @Test
    public void testDigestCredential() throws Exception
    {
        // The quoted nonce keeps its comma, and qop offers the two values "auth,auth-int".
        CSipChallenge clsChallenge = Parse("SIP/2.0 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"example.com\", "
            + "nonce=\"n,1\", opaque=\"op\", qop=\"auth,auth-int\", algorithm=MD5\r\n\r\n").m_clsWwwAuthenticateList.get(0);
        assertEquals("n,1", clsChallenge.m_strNonce);
        String strHa1 = Md5("1001:example.com:secret");
        String strHa2 = Md5("REGISTER:sip:example.com");

        CSipCredential clsCredential = CSipCredential.CreateFromChallenge(clsChallenge, "1001", "sip:example.com", "secret", "REGISTER");
        // When qop is offered, the response is MD5(HA1:nonce:nc:cnonce:qop:HA2), with nc 00000001
        // and "auth" chosen from the offered list.
        assertEquals(Md5(strHa1 + ":n,1:00000001:" + clsCredential.m_strCnonce + ":auth:" + strHa2), clsCredential.m_strResponse);
        // The credential's toString is used as a full Authorization header value, and the round
        // trip keeps response, qop and opaque.
        CSipCredential clsRead = Parse("REGISTER sip:example.com SIP/2.0\r\nAuthorization: " + clsCredential + "\r\n\r\n").m_clsAuthorizationList.get(0);
        assertEquals(clsCredential.m_strResponse, clsRead.m_strResponse);
        assertEquals("auth", clsRead.m_strQop);
        assertEquals("op", clsRead.m_strOpaque);

        clsChallenge.m_strQop = null;
        clsCredential = CSipCredential.CreateFromChallenge(clsChallenge, "1001", "sip:example.com", "secret", "REGISTER");
        // Without qop, the response drops nc, cnonce and qop to become MD5(HA1:nonce:HA2), and no
        // cnonce is set. A null password makes CreateFromChallenge return null.
        assertEquals(Md5(strHa1 + ":n,1:" + strHa2), clsCredential.m_strResponse);
        assertNull(clsCredential.m_strCnonce);
        assertNull(CSipCredential.CreateFromChallenge(clsChallenge, "1001", "sip:example.com", null, "REGISTER"));
    }

    @Test
    public void testSipfragReasonAndReplaces()
    {
        // Create parses a status line from text, Create(603) supplies the reason phrase, and a
        // request line yields null.
        CSipStatusLine clsStatusLine = CSipStatusLine.Create("SIP/2.0 486 Busy Here\r\n");
        assertEquals(486, clsStatusLine.m_iStatusCode);
        assertEquals("SIP/2.0 603 Decline\r\n", CSipStatusLine.Create(603).toString());
        assertNull(CSipStatusLine.Create("INVITE sip:1@h SIP/2.0"));

        CSipReason clsReason = new CSipReason();
        // The semicolon inside the quoted text does not split parameters, and the quotes stay in
        // the stored value.
        assertNotEquals(-1, clsReason.Parse("SIP ;cause=200 ;text=\"Call completed; elsewhere\"", 0));
        assertEquals("SIP", clsReason.m_strProtocol);
        assertEquals("200", clsReason.SelectPramemter("cause"));
        assertEquals("\"Call completed; elsewhere\"", clsReason.SelectPramemter("text"));

        CSipMessage clsMessage = Parse("REFER sip:1@h SIP/2.0\r\nReplaces: abc@h;to-tag=a;from-tag=b\r\n"
            + "Refer-To: <sip:1003@h:5060?Replaces=abc%3Bto-tag%3Da>\r\n\r\n");
        // Replaces splits into a call-id and its tag parameters. GetReferToId returns the user
        // part of the Refer-To URI, ignoring its escaped Replaces header.
        assertEquals("abc@h", clsMessage.m_clsReplaces.m_clsCallId.toString());
        assertEquals("b", clsMessage.m_clsReplaces.SelectPramemter("from-tag"));
        assertEquals("1003", CSipUtility.GetReferToId(clsMessage));
    }
}
