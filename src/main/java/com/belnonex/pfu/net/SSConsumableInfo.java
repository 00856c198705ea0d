package com.belnonex.pfu.net;

/**
 * The consumable information.
 */
class SSConsumableInfo {
    /**
     * All counts start at 0 and are open to code in this package.
     */
    int nTotalPages;                 // total pages
    int nPickRollerCnt;              // pick roller count
    int nBreakRollerCnt;             // break roller count
}
