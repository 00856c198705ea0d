/*
 * Stand-in for the MSA (Microsoft account) sign-in library for Android (com.microsoft.services.msa.LiveStatus).
 */
package com.microsoft.services.msa;

public enum LiveStatus {
    UNKNOWN,
    CONNECTED
}
