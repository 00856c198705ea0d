/*
 * Simple XML model of a user record with required string elements: the username plus one value for
 * each area, such as sync folders, shares and the web archive.
 */
package com.belnonex.pfu.cloudapi;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
class SSUser {
    @Element
    public String magicBriefcase;
    @Element
    public String publicLinks;
    @Element
    public String receivedShares;
    @Element
    public String syncfolders;
    @Element
    public String username;
    @Element
    public String webArchive;
    @Element
    public String workspaces;
}
