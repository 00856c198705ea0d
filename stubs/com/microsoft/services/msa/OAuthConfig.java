/*
 * Stand-in for the MSA (Microsoft account) sign-in library for Android (com.microsoft.services.msa.OAuthConfig): the OAuth endpoints of a sign-in. The
 * stand-in LiveAuthClient does not contact them.
 */
package com.microsoft.services.msa;

public interface OAuthConfig {
}
