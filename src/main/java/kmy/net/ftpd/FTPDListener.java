package kmy.net.ftpd;

import java.util.EventListener;

/**
 * A listener for FTPD events.
 */
public interface FTPDListener extends EventListener {
    /**
     * When a change of state occurs, this method is called.
     * @param ev the event.
     */
    void stateChanged(FTPDEvent ev);
}
