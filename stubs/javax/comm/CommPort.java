/*
 * Stand-in for javax.comm.CommPort, which no registry serves: only the members that
 * jddSerialConnector calls. The work is done by SerialPort, on top of jSerialComm.
 */
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort
{
    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    public abstract void close();
}
