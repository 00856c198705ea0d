/*
 * Simple XML model of a token request that pairs the access key fields with a refresh token, which
 * stays null until it is assigned.
 */
package com.belnonex.pfu.cloudapi;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
class TokenAuthRequest {
    @Element
    public String accessKeyId = "YOUR_ACCESS_KEY_ID";
    @Element
    public String privateAccessKey = "YOUR_PRIVATE_ACCESS_KEY";
    @Element
    public String refreshToken;
}
