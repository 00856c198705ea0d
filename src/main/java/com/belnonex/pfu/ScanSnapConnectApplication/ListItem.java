/*
 * Holds one list entry: a display name, an IP address, an item type and a product name, set once
 * in the constructor and exposed only through getters.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

class ListItem {

    private CharSequence m_csItemName;
    private enmItemType m_enItemType;

    private String m_strIPAddress;
    private String m_strProductName;
    
    /**
     * The argument order is name, IP address, type, product name, which differs from the field
     * order.
     */
    public ListItem(CharSequence csItemName, 
    				String strIPAddress,
    				enmItemType enItemType,
    				String str)
    {
		this.m_csItemName = csItemName;
		this.m_strIPAddress = strIPAddress;
		this.m_enItemType = enItemType;
		this.m_strProductName = str;
    }

    public CharSequence getItemName() {
        return m_csItemName;
    }

	public enmItemType getItemType() {
		return m_enItemType;
	}

	public String getIPAddress() {
		return m_strIPAddress;
	}

	public String getProductName() {
		return m_strProductName;
	}
}
