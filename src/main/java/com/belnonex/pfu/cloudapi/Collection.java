/*
 * Simple XML model of a collection entry with its display name, reference and contents, all of
 * which are required elements when read.
 */
package com.belnonex.pfu.cloudapi;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
class Collection {
    @Element
    public String contents;
    @Element
    public String displayName;
    @Element
    public String ref;
}
