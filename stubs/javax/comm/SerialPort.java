/*
 * Stand-in for javax.comm.SerialPort, which no registry serves: the members that
 * jddSerialConnector calls, handing the real work to a jSerialComm port.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.fazecast.jSerialComm.SerialPortDataListener;

/**
 * A concrete class here; javax.comm's SerialPort is abstract.
 */
public class SerialPort extends CommPort
{
    // The same numbers as jSerialComm's, so they are handed on as they are.
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final com.fazecast.jSerialComm.SerialPort port;
    private boolean notifyDataAvailable = false;
    private boolean notifyBreakInterrupt = false;

    SerialPort(com.fazecast.jSerialComm.SerialPort port)
    {
        this.port = port;
    }

    public InputStream getInputStream()
    {
        return port.getInputStream();
    }

    public OutputStream getOutputStream()
    {
        return port.getOutputStream();
    }

    public void close()
    {
        port.closePort();
    }

    /**
     * Rejected settings throw IOException here, where javax.comm throws
     * UnsupportedCommOperationException.
     */
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws IOException
    {
        if(!port.setComPortParameters(baudRate, dataBits, stopBits, parity))
            throw new IOException("Parameters not accepted by " + port.getSystemPortPath());
    }

    public void notifyOnDataAvailable(boolean enable)
    {
        notifyDataAvailable = enable;
    }

    public void notifyOnBreakInterrupt(boolean enable)
    {
        notifyBreakInterrupt = enable;
    }

    // jSerialComm calls the listener on its own thread; only the enabled event types are passed on.
    public void addEventListener(final SerialPortEventListener listener)
    {
        // A listener already in place is not reported here, whereas javax.comm throws
        // TooManyListenersException for a second one.
        port.addDataListener(new SerialPortDataListener()
        {
            public int getListeningEvents()
            {
                return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE
                     | com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_BREAK_INTERRUPT;
            }

            public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event)
            {
                if(event.getEventType() == com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE && notifyDataAvailable)
                    listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
                if(event.getEventType() == com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_BREAK_INTERRUPT && notifyBreakInterrupt)
                    listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.BI));
            }
        });
    }

    public void removeEventListener()
    {
        port.removeDataListener();
    }
}
