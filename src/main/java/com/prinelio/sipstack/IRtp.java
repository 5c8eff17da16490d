/*
 * Empty marker type used as the RTP handle in IRtpFactory.
 */
package com.prinelio.sipstack;

public interface IRtp {
}
