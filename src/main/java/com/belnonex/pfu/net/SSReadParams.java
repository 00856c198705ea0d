/*
 * A package-private holder of parameters for one read; every field defaults to false or zero.
 */
package com.belnonex.pfu.net;

class SSReadParams {

	boolean bFront;
	int nSequenceID;
	int nPageID;
	int nDataType;
	int nTrasferMode;
	int nTransferLen;
	boolean bMultiFeedDetect;
}
