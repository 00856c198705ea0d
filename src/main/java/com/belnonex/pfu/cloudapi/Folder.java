/*
 * Simple XML model of a folder entry. displayName is the only required element, and the other
 * references and the creation time are optional strings left null when absent.
 */
package com.belnonex.pfu.cloudapi;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
class Folder {
    @Element(required = false)
    public String collections;
    @Element(required = false)
    public String contents;
    @Element
    public String displayName;
    @Element(required = false)
    public String dsid;
    @Element(required = false)
    public String files;
    @Element(required = false)
    public String parent;
    @Element(required = false)
    public String timeCreated;
}
