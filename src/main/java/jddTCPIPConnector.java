/*
 * Connects to the bridge server over TCP, by default on port 1234, and relays text to and from a
 * remote serial client through it. The constructor opens the socket and starts an IncomingStream
 * thread that reads lines and passes each one to the static elaborateIncomming. The connector
 * thread's run then polls until the remote-client marker has set remoteClientConnected and calls
 * Communicator.connectionEstablished. The socket, the flag, the log and the error latch are
 * static, so every instance shares them.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class jddTCPIPConnector extends Thread
{
    static boolean remoteClientConnected = false;

    private int defaultPort=1234;
    static Socket connection;
    private BufferedReader inStream;
    private DataOutputStream outStream;

    static PrintWriter log = new PrintWriter(System.out);

    /**
     * Latch shared by all instances so that connectionLost is reported once; only the constructors
     * clear it.
     */
    static boolean errorInAppl = false;

    static void setLog(String msg)
    {
        Communicator.progressLabel.setText(msg);
        log.println(msg);
    }

    /**
     * log is static, so setting it through any instance changes logging for all of them.
     */
    public void setLogStream(PrintWriter log)
    {
        this.log=log;
    }

    static void displayString(String lines)
    {
        lines=lines.replace(Communicator.EOL, '\n');
        Communicator.incomingTextArea.append(lines);
        Communicator.incomingTextArea.setCaretPosition(Communicator.incomingTextArea.getText().length());
    }

    /**
     * Opens the socket in the constructor, so a connect failure is thrown to the caller before any
     * thread starts.
     */
    public jddTCPIPConnector(String host) throws IOException
    {
        errorInAppl = false;
        connection = new Socket(host,defaultPort);
        setupStream();
    }

    public jddTCPIPConnector(String host, int port) throws IOException
    {
        errorInAppl = false;
        connection = new Socket(host,port);
        setupStream();
    }

    /**
     * The shutdown marker goes out before the flag is cleared, so while a remote client is
     * connected it is also echoed locally. Each close has its own catch, so a failure in one step
     * does not skip the next.
     */
    public void closeTCPIPPort()
    {
        if(connection!=null)
        {
            try
            {
                sendString(Communicator.serverClientShutdown);
            }
            catch(Exception ex)
            {
            }

            remoteClientConnected=false;
            try
            {
                outStream.close();
            }
            catch(Exception ex)
            {
            }
            finally
            {
                try
                {
                    connection.close();
                    inStream.close();
                    connection=null;
                }
                catch(Exception ex)
                {
                }
            }
        }
    }

    /**
     * Empty input is not logged but is still sent as a bare line terminator.
     */
    public void sendString(String lines) throws Exception
    {
        if(lines.length()>0)
        {
            if(lines.indexOf(Communicator.serverClientShutdown)!=-1)
                setLog("Sending disconnecting signal");
            else
                setLog("Sending: " + lines);
        }
        if(remoteClientConnected)
        {
            // The prefix is the local address as InetAddress.toString prints it, so it is part of
            // the bytes sent as well as the local echo.
            lines=connection.getLocalAddress()+": "+lines;
            displayString(lines + "\n");
        }

        // getBytes uses the platform default charset. Each line ends with byte 10 then 13 (LF
        // before CR).
        outStream.write(lines.getBytes());
        outStream.write(10);
        outStream.write(13);
        outStream.flush();
    }

    /**
     * Builds "Host :" plus host name, ':' and port; if the lookup fails, the exception message is
     * appended instead.
     */
    public String getHost()
    {
        String host = "Host :";

        try
        {
            InetAddress destAddress = connection.getInetAddress();
            host = host + destAddress.getHostName();
            host = host + ":" + connection.getPort();
        }
        catch(Exception ex)
        {
            host = host + ex.getMessage();
        }
        return host;
    }

    /**
     * Polls once a second; the flag is set by the reader thread through elaborateIncomming.
     */
    public void awaitRemoteCliente() throws InterruptedException
    {
        while(true)
        {
            if(remoteClientConnected)
                break;
            Thread.sleep(1000);
        }
    }

    /**
     * Markers are checked in a fixed order and the first match wins; unmarked text is displayed
     * only once a remote client is connected.
     */
    static void elaborateIncomming(String inLine)
    {
        if(inLine!=null)
        {
            if(inLine.indexOf(Communicator.serverShutdown)!=-1)
            {
                setLog("Server shutdown");
                errorHandler(new Exception("Server is shutting down"));
            }
            else if(inLine.indexOf(Communicator.serverRemoteClient)!=-1)
            {
                remoteClientConnected=true;

                setLog("Remote client connected");
            }
            else if(inLine.indexOf(Communicator.serverRemoteClientShutdown)!=-1)
            {
                setLog("Remote client shutdown");
                // The latch is raised before the flag is cleared.
                errorHandler(new Exception("Remote client is shutting down"));

                remoteClientConnected=false;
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

    static void errorHandler(Exception ex)
    {
        if(!errorInAppl)
        {
            errorInAppl=true;
            Communicator.connectionLost("Connection lost: " + ex.getMessage());
        }
    }

    public void run()
    {
        setLog("Connected, awaiting remote com client");
        try
        {
            awaitRemoteCliente();
        }
        catch(Exception ex)
        {
            setLog("Connection failure: " + ex.getMessage() );
            errorHandler(ex);
        }

        // Runs even after a failure in the wait, so connectionEstablished is called in both cases.
        setLog("Connected to remote com client");
        Communicator.connectionEstablished();
    }

    public void setupStream()throws IOException
    {
        inStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        outStream = new DataOutputStream(connection.getOutputStream());
        IncomingStream incoming = new IncomingStream(this,inStream);
        incoming.start();
    }

    /**
     * Reader thread: each line from readLine is handed to the static elaborateIncomming. End of
     * stream or an I/O error stops the loop and goes through the shared error latch.
     */
    public static class IncomingStream extends Thread
    {
        boolean runit = true;
        int inByte;
        BufferedReader inStream;

        public IncomingStream(jddTCPIPConnector connector,BufferedReader inStream)
        {
            this.inStream = inStream;
        }

        public void run()
        {
            while(runit)
            {
                try
                {
                    String line = inStream.readLine();
                    // End of stream: the peer closed the connection
                    if(line==null)
                    {
                        runit=false;
                        errorHandler(new Exception("Server closed the connection"));
                        break;
                    }
                    jddTCPIPConnector.elaborateIncomming(line);
                }
                catch(IOException ex)
                {
                    runit=false;
                    errorHandler(ex);
                }
            }
        }
    }
}
