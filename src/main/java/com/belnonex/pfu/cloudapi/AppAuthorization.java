/*
 * Simple XML mapping of an app authorization body: each public field is a required child element,
 * and strict=false lets reading skip unknown elements.
 */
package com.belnonex.pfu.cloudapi;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
class AppAuthorization {
    @Element
    public String accessKeyId = "YOUR_ACCESS_KEY_ID";
    @Element
    public String application = "YOUR_APPLICATION_ID";
    @Element
    public String password;
    @Element
    public String privateAccessKey = "YOUR_PRIVATE_ACCESS_KEY";
    @Element
    public String username;
}
