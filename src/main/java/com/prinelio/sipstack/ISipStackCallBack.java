/*
 * Receives SIP requests and responses as CSipMessage, returning a boolean.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipMessage;

public interface ISipStackCallBack {
    boolean RecvRequest (CSipMessage oSipMessage);
    boolean RecvResponse(final CSipMessage oSipMessage);
}
