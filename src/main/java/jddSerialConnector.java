/*
 * Connects to the bridge server over a serial port and relays text to and from a remote TCP/IP
 * client through it. The caller lists serial ports with getSerialPorts, opens one with
 * initConnection, and then starts the thread. run sends the id marker once a second until
 * serialEvent has seen the server reply, then waits for the remote-client marker and calls
 * Communicator.connectionEstablished. Incoming bytes reach elaborateIncomming through serialEvent,
 * which flips the two connection flags. The port, its streams and the error latch are static, so
 * every instance shares them.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public class jddSerialConnector extends Thread implements SerialPortEventListener
{
    /**
     * Set by elaborateIncomming on the server id or shutdown marker; run polls it to end the
     * handshake loop.
     */
    boolean serverConnected = false;
    /**
     * While true, sent lines are echoed locally with the port name as a prefix and end with
     * Communicator.EOL; incoming unmarked text is displayed only in this state.
     */
    boolean remoteClientConnected =false;
    static Enumeration portList;
    static CommPortIdentifier portId;
    static CommPortIdentifier selectedPortId;
    static InputStream inStream;
    static OutputStream outStream;
    static SerialPort serialPort;
    static String serialPortName;

    Vector serialPortNames = new Vector();
    PrintWriter log = new PrintWriter(System.out);

    /**
     * Latch shared by all instances so that connectionLost is reported once; only the constructor
     * clears it.
     */
    static boolean errorInAppl = false;

    public jddSerialConnector()
    {
        errorInAppl = false;
    }

    /**
     * Enumerates every port the comm API knows and keeps only those of serial type. An empty
     * enumeration raises an exception, but a machine with only non-serial ports returns an empty
     * array. Names are appended to the instance vector, which is never cleared here.
     */
    public String[] getSerialPorts() throws Exception
    {
        portList = CommPortIdentifier.getPortIdentifiers();

        if(!portList.hasMoreElements())
        {
            throw new Exception("No ports found!");
        }

        while(portList.hasMoreElements())
        {
            portId = (CommPortIdentifier) portList.nextElement();

            if(portId.getPortType()== CommPortIdentifier.PORT_SERIAL)
            {
                serialPortNames.addElement(portId.getName());
            }
        }
        return vectorToArray(serialPortNames);
    }

    /**
     * Shows the message in the progress label and also writes it to the log stream.
     */
    private void setLog(String msg)
    {
        Communicator.progressLabel.setText(msg);
        log.println(msg);
    }

    public void setLogStream(PrintWriter log)
    {
        this.log=log;
    }

    /**
     * Turns each EOL character into a newline before appending, then moves the caret to the end so
     * the text area follows new output.
     */
    static void displayString(String lines)
    {
        lines=lines.replace(Communicator.EOL, '\n');
        Communicator.incomingTextArea.append(lines);
        Communicator.incomingTextArea.setCaretPosition(Communicator.incomingTextArea.getText().length());
    }

    /**
     * The log message depends on which marker the line contains; the line itself is sent unchanged
     * apart from the port prefix.
     */
    public void sendString(String line) throws IOException
    {
        if(line.indexOf(Communicator.serverClient)!=-1)
        {
            setLog("Sending id signal");
        }
        else if(line.indexOf(Communicator.serverClientShutdown)!=-1)
        {
            setLog("Sending shutdown command");
        }
        else
        {
            setLog("Sending line: " + line);
        }

        if(remoteClientConnected)
        {
            line=serialPortName+": "+line;
            displayString(line + "\n");
        }

        // Each char is written as its low byte only, so characters above 255 lose their upper
        // bits. An empty line writes nothing and is not flushed; this is possible only while no
        // remote client is connected, because the prefix makes the line non-empty.
        if(line.length()>0)
        {
            for(int i=0;i<line.length();i++)
                outStream.write((byte)line.charAt(i));
            if(remoteClientConnected)
                outStream.write(Communicator.EOL);
            outStream.flush();
        }
    }

    /**
     * Opens the port whose name matches exactly, waiting up to 2000 ms for ownership. If no name
     * matches, the method returns without opening anything and without an exception, and outStream
     * stays unset.
     */
    public void initConnection(String serialPortName) throws Exception
    {
        portList = CommPortIdentifier.getPortIdentifiers();

        while(portList.hasMoreElements())
        {
            selectedPortId = (CommPortIdentifier) portList.nextElement();

            if(selectedPortId.getName().equals(serialPortName))
            {
                setLog("Connecting on port " + serialPortName);
                // serialPortName is static, so this assignment is visible to every instance.
                this.serialPortName=serialPortName;
                serialPort = (SerialPort) selectedPortId.open("JDDCommunicator", 2000);
                initStreams();
                break;
            }
        }
    }

    public String[] vectorToArray(Vector inVector)
    {
        String[] result = new String[inVector.size()];

        for(int i = 0; i<inVector.size(); i++)
        {
            result[i]=inVector.elementAt(i).toString();
        }
        return result;
    }

    /**
     * Streams are taken before the listener is registered, so serialEvent can read inStream as
     * soon as data arrives. The line is set to 9600 baud, 8 data bits, 1 stop bit and no parity.
     */
    private void initStreams() throws Exception
    {
        inStream = serialPort.getInputStream();
        outStream = serialPort.getOutputStream();
        serialPort.addEventListener(this);
        serialPort.notifyOnDataAvailable(true);
        serialPort.notifyOnBreakInterrupt(true);
        serialPort.setSerialPortParams(9600,
                                        SerialPort.DATABITS_8,
                                        SerialPort.STOPBITS_1,
                                        SerialPort.PARITY_NONE);
    }

    /**
     * Markers are checked in a fixed order and the first match wins, so a chunk that holds both
     * the server id and the remote-client marker sets only serverConnected.
     */
    void elaborateIncomming(String inLine)
    {
        if(inLine!=null)
        {
            if(inLine.indexOf(Communicator.serverShutdown)!=-1)
            {
                serverConnected=false;

                setLog("Server shutting down");
                errorHandler(new Exception("Server shutdown"));
            }
            else if(inLine.indexOf(Communicator.serverId)!=-1)
            {
                serverConnected=true;
                setLog("Connected to server bridge");
            }
            else if(inLine.indexOf(Communicator.serverRemoteClient)!=-1)
            {
                remoteClientConnected=true;
                setLog("Remote client connected");
            }
            else if(inLine.indexOf(Communicator.serverRemoteClientShutdown)!=-1)
            {
                remoteClientConnected=false;

                setLog("Remote client shutting down");
                errorHandler(new Exception("Remote client shutdown"));
            }
            else if(remoteClientConnected)
            {
                setLog("Recieving: " + inLine);
                displayString(inLine);
            }
            else
                setLog("Not processed: " + inLine);
        }
    }

    /**
     * The shutdown marker is sent only if the server has answered. Each close step has its own
     * catch, so a failure in one step does not skip the next, and the port is always set to null.
     */
    public void closePort()
    {
        if(serverConnected)
        {
            try
            {
                this.sendString(Communicator.serverClientShutdown);
            }
            catch(Exception ex)
            {
            }
        }

        try
        {
            inStream.close();
            outStream.close();
        }
        catch(Exception ex)
        {
        }
        finally
        {
            try
            {
                serialPort.removeEventListener();
                serialPort.close();
                serialPort=null;
            }
            catch(Exception ex)
            {
            }
        }
        setLog("Com Ports: Serial port closed");
    }

    static void errorHandler(Exception ex)
    {
        if(!errorInAppl)
        {
            errorInAppl=true;
            Communicator.connectionLost("Connection lost: " + ex.getMessage());
        }
    }

    /**
     * Bytes are read only while available() reports more, so one event can deliver part of a line
     * or several lines together. Each byte becomes a char directly, with no charset decoding.
     */
    public void serialEvent(SerialPortEvent event)
    {
        StringBuffer inputBuffer = new StringBuffer();
        int newData = 0;

        switch(event.getEventType())
        {
            case SerialPortEvent.DATA_AVAILABLE:

                try
                {
                    while(inStream.available()>0)
                    {
                        newData=inStream.read();
                        inputBuffer.append((char)newData);
                    }
                }
                catch(IOException ex)
                {
                    // The partial buffer is dropped and not passed to elaborateIncomming.
                    setLog("Input error: " + ex.getMessage());
                    return;
                }

                elaborateIncomming(new String(inputBuffer));

            break;

            // A break interrupt is shown in the text area only once a remote client is connected.
            case SerialPortEvent.BI:

                if(remoteClientConnected)
                    Communicator.incomingTextArea.append("\nbreak" + "\n");

            break;
        }
    }

    public void run()
    {
        setLog("Sending id signal on port " + selectedPortId.getName());

        // serverConnected is set by serialEvent when the server id marker arrives.
        // There is no retry limit.
        while(true)
        {
            try
            {
                sendString(Communicator.serverClient);
            }
            catch(Exception ex)
            {
                // A failed send is reported through the latch, but the loop keeps retrying every
                // second.
                errorHandler(ex);
            }

            try
            {
                Thread.sleep(1000);
            }
            catch(Exception e)
            {
                this.stop();
                errorHandler(e);
            }

            if(serverConnected)
                break;
        }
        setLog("Connected to server, awaiting remote TCP-IP cliente");

        // Then it polls once a second until the remote client marker arrives.
        while(true)
        {
            if(remoteClientConnected)
                break;
            try
            {
                Thread.sleep(1000);
            }
            catch(Exception e)
            {
                this.stop();
                errorHandler(e);
            }
        }
        setLog("Connected to remote TCP-IP cliente");
        // Called only after both flags have become true, in that order.
        Communicator.connectionEstablished();
    }
}
