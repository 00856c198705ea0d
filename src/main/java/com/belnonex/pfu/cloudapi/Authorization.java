/*
 * Simple XML model of an authorization response holding the user and expiration as strings, and
 * Serializable so instances can be written as Java objects.
 */
package com.belnonex.pfu.cloudapi;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
class Authorization implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1;
    @Element
    public String expiration;
    @Element
    public String user;
}
