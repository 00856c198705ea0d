/*
 * Lets one thread busy-wait until another changes a flag. Both flags start equal, and wait spins
 * until notify makes them differ or the time runs out.
 */
package com.belnonex.pfu.util;

import java.util.Date;
import java.util.concurrent.TimeoutException;

public class WaitNotifyObject {

    public WaitNotifyObject(boolean bWaitFlag){
        m_bWaitFlag = bWaitFlag;
        m_bNotifyFlag = bWaitFlag;
    }

    /**
     * A negative value returns at once, and 0 throws at once unless notify already ran. The loop
     * spins without sleeping; for example, after new WaitNotifyObject(false) and notify(true),
     * wait returns.
     */
    public void wait(int nMilliseconds) throws TimeoutException{

        if(nMilliseconds < 0){
            return;
        }

        Date dBegin = new Date();

        while(m_bWaitFlag == m_bNotifyFlag){
            Date dNow = new Date();
            if(dNow.getTime() - dBegin.getTime() < nMilliseconds){
                continue;
            }else{
                break;
            }
        }

        if(m_bWaitFlag == m_bNotifyFlag){
            throw new TimeoutException();
        }
    }

    public void notify(boolean bNotifyFlag){
        m_bNotifyFlag = bNotifyFlag;
    }

    private boolean m_bWaitFlag = false;
    private volatile boolean m_bNotifyFlag = false;
}
