/*
 * Simple XML model of a file entry. Only displayName is required, so the other fields keep their
 * Java defaults (null, false or 0) when their elements are missing.
 */
package com.belnonex.pfu.cloudapi;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
class File {
    @Element
    public String displayName;
    @Element(required = false)
    public String fileData;
    @Element(required = false)
    public String lastModified;
    @Element(required = false)
    public String mediaType;
    @Element(required = false)
    public boolean presentOnServer;
    @Element(required = false)
    public String ref;
    @Element(required = false)
    public int size;
}
