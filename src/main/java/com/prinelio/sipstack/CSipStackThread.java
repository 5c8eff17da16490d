/*
 * Runs the stack's periodic work on its own thread until SetStop. It sends the first REGISTER,
 * then on each pass calls CSipStack.Execute with the current time. A pass also fires the register
 * refresh, the call forwarding and do-not-disturb subscriptions and the CRLF keepalive once their
 * intervals have passed. All intervals are read from CSipStackSetup on every pass, so a change
 * made elsewhere, such as a new register timeout, takes effect on the next pass.
 */
package com.prinelio.sipstack;

import java.util.Date;

class CSipStackThread extends Thread
{
    private CSipStack m_clsSipStack; 
    /**
     * Volatile, so a SetStop from another thread is seen by the loop, which ends after its current
     * pass and sleep.
     */
    private volatile boolean m_bStop = false;
    CSipStackThread(CSipStack clsSipStack)
    {
        m_clsSipStack = clsSipStack;
        setName("SipStackThread");
    }
    void SetStop()
    {
        m_bStop = true;
    }    
    public void run()
    {
        long iRegisterTime = 0;
        long iTime = 0; 
        long iPingTime = 0;
        long iCallForwardSubscribeTime = 0;
        long iDoNotDisturbSubscirbeTime = 0;
        // The first REGISTER is sent without status info; later refreshes pass true.
        m_clsSipStack.m_clsRegisterManager.ExecuteRegister(null,false);
        iRegisterTime = new Date().getTime();
        iTime = new Date().getTime();   
        while(m_bStop == false) {
        	iTime = new Date().getTime();   
            m_clsSipStack.Execute(iTime);
            //register timer
            if (m_clsSipStack.m_clsSetup.m_iRegisterTimeout>0){
                int iRegisterTimeout = m_clsSipStack.m_clsSetup.m_iRegisterTimeout;
                // A refresh is due timeout seconds after the last send. Example: a 200 granting
                // 3600 s sets a timeout of 1800, so the next refresh goes 1,800,000 ms after the
                // previous one.
                long iTimeout = iRegisterTime + iRegisterTimeout*1000;
                if (iTime >= iTimeout){
                    m_clsSipStack.m_clsRegisterManager.ExecuteRegister(null,true);
                    iRegisterTime = iTime;
                }
            }
            //call forward subscribe timer
            if (m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod>0 && m_clsSipStack.m_clsSetup.m_bCallForwarding){
                // The first pass with the feature on only starts the clock, so no subscribe is
                // sent at once.
                if (iCallForwardSubscribeTime == 0){
                    iCallForwardSubscribeTime = iTime;
                }else{
                    long iTimeout;
                    // The subscription is renewed 60 s before the period ends when the period is
                    // longer than a minute, and halfway otherwise. Example: 3600 renews every 3540
                    // s, and 40 renews every 20 s.
                    if (m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod > 60){
                        iTimeout = iCallForwardSubscribeTime + (m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod-60)*1000;
                    }else{
                        iTimeout = iCallForwardSubscribeTime + (m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod/2)*1000;
                    }
                    if (iTime >= iTimeout){
                        m_clsSipStack.m_clsServiceManager.ExecuteCallForwardSubscirbe();
                        iCallForwardSubscribeTime = iTime;
                    }
                }
            }
            //do not disturb subscribe timer
            if (m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod>0 && m_clsSipStack.m_clsSetup.m_bDoNotDisturb){
                // Same schedule as call forwarding, using the same period but its own clock.
                if (iDoNotDisturbSubscirbeTime == 0){
                    iDoNotDisturbSubscirbeTime = iTime;
                }else{
                    long iTimeout;
                    if (m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod > 60){
                        iTimeout = iDoNotDisturbSubscirbeTime + (m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod-60)*1000;
                    }else{
                        iTimeout = iDoNotDisturbSubscirbeTime + (m_clsSipStack.m_clsSetup.m_iCallForwardSubscribePeriod/2)*1000;
                    }
                    if (iTime >= iTimeout){
                        m_clsSipStack.m_clsServiceManager.ExecuteDoNotDisturbSubscirbe();
                        iDoNotDisturbSubscirbeTime = iTime;
                    }
                }
            }
            //SipPing
            if (m_clsSipStack.m_clsSetup.m_iSipPingPeriod > 0){
                if (iPingTime == 0){
                    iPingTime = iTime;
                }else{
                    // Strictly more than the period must pass, and after the keepalive is enabled
                    // the first ping waits one full period.
                    if (iTime > (iPingTime+(m_clsSipStack.m_clsSetup.m_iSipPingPeriod)*1000)){
                        m_clsSipStack.SendText("\r\n");
                        iPingTime = iTime;
                    }
                }
            }
            try{
                // An interrupt only cuts the sleep short; the loop continues until m_bStop is set.
                Thread.sleep(m_clsSipStack.m_clsSetup.m_iSipStackExecuteMiliSecond);
            }catch(InterruptedException ex){
            }
        }
    }
}
