/*
 * Stand-in for javax.comm.CommPortIdentifier, which no registry serves: the members that
 * jddSerialConnector calls. The ports are the system's serial ports as jSerialComm finds them,
 * then the devices named in the system property javax.comm.ports (separated by the path
 * separator), so that a pseudo-terminal can stand in for a cable.
 */
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier
{
    public static final int PORT_SERIAL = 1;

    private final String name;

    private CommPortIdentifier(String name)
    {
        this.name = name;
    }

    public static Enumeration getPortIdentifiers()
    {
        Vector ports = new Vector();
        for(com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts())
            ports.addElement(new CommPortIdentifier(port.getSystemPortPath()));
        for(String name : System.getProperty("javax.comm.ports", "").split(File.pathSeparator))
            if(name.length() > 0)
                ports.addElement(new CommPortIdentifier(name));
        return ports.elements();
    }

    public String getName()
    {
        return name;
    }

    public int getPortType()
    {
        return PORT_SERIAL;
    }

    // The owner name and the timeout have no use here: jSerialComm opens the device at once or fails.
    public CommPort open(String owner, int timeout) throws IOException
    {
        com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
        if(!port.openPort())
            throw new IOException("Port " + name + " could not be opened");
        return new SerialPort(port);
    }
}
