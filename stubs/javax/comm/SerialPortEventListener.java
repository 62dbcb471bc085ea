/*
 * Stand-in for javax.comm.SerialPortEventListener, which no registry serves.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener
{
    void serialEvent(SerialPortEvent event);
}
