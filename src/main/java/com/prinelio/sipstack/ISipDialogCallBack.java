/*
 * Receives SIP dialog events, each keyed by an integer dialog handle: ringing, establishment,
 * stop, cancel, incoming and re-invited calls, and transfers. It also receives media state changes
 * between active, local hold, remote hold and none, and a not-acceptable-here outcome.
 */
package com.prinelio.sipstack;

public interface ISipDialogCallBack{
    void Ring(final int iDialogHandle, int iStatusCode);
    void EstablishedCall(final int iDialogHandle, String sDisplayName, String sRemoteId, int iStatusCode);
    void StopCall(final int iDialogHandle, int iError);
    void CanceledCall(final int iDialogHandle, String sError);
    void RecvCall(final int iDialogHandle, String sDisplayName, String sCallerId, int iCallType);
    void ReinviteCall(final int iDialogHandle, String sDisplayName, String sRemoteId, int iServerPort);
    void TransferCall(final int iDialogHandle, int iStatusCode);
    void RecvTransferCall(final int iDialogHandle, String sReferToId);
    void MediaActive(final int iDialogHandle);
    void MediaLocalHold(final int iDialogHandle);
    void MediaRemoteHold(final int iDialogHandle);
    void MediaNone(final int iDialogHandle);
    void NotAcceptableHere(final int iDialogHandle);
}
