/*
 * Simple XML model of one page of a listing. Collections and files are inline element lists that
 * may be absent, and the start, end and hasMore attributes describe the page.
 */
package com.belnonex.pfu.cloudapi;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
class CollectionContents {
    /**
     * This field is left null, not empty, when the document has no collection elements, and the
     * file list behaves the same way.
     */
    @ElementList(inline = true, required = false)
    public List<Collection> collection;
    @Attribute
    public int end;
    @ElementList(inline = true, required = false)
    public List<File> file;
    @Attribute
    public boolean hasMore;
    @Attribute
    public int start;
}
