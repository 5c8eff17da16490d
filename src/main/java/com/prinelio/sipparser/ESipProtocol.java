/*
 * Names the transports the stack can use; UDP is the only one.
 */
package com.prinelio.sipparser;

public enum ESipProtocol
{
    E_UDP
}
