/*
 * Stand-in for the bridge server that jddCommunicator is a client of, which can't be had. One side
 * is a serial device (jSerialComm), the other a TCP port; it pairs one client on each side and
 * relays their text, with the markers that Communicator names.
 * Start: BridgeServer <tcp port> <serial device>
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.fazecast.jSerialComm.SerialPort;

public class BridgeServer
{
    static OutputStream serialOut;
    static boolean serialClient = false;
    static PrintWriter tcpOut = null;

    public static void main(String[] args) throws Exception
    {
        SerialPort serial = SerialPort.getCommPort(args[1]);
        if(!serial.openPort())
            throw new IOException("Port " + args[1] + " could not be opened");
        serial.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        serial.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
        serialOut = serial.getOutputStream();
        final InputStream serialIn = serial.getInputStream();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));

        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                synchronized(BridgeServer.class)
                {
                    if(serialClient)
                        toSerial(Communicator.serverShutdown);
                    if(tcpOut != null)
                        tcpOut.println(Communicator.serverShutdown);
                }
            }
        });

        Thread serialReader = new Thread()
        {
            public void run()
            {
                try
                {
                    readSerial(serialIn);
                }
                catch(IOException ex)
                {
                    System.out.println("Serial side failed: " + ex.getMessage());
                }
            }
        };
        serialReader.setDaemon(true);
        serialReader.start();
        System.out.println("Bridge on TCP port " + args[0] + " and " + args[1]);

        while(true)
        {
            Socket client = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            synchronized(BridgeServer.class)
            {
                tcpOut = new PrintWriter(client.getOutputStream(), true);
                pair();
            }
            String line;
            while((line = in.readLine()) != null && line.indexOf(Communicator.serverClientShutdown) == -1)
            {
                // The client ends each line with LF then CR, which reads as an empty line more.
                if(line.length() > 0)
                    synchronized(BridgeServer.class)
                    {
                        if(serialClient)
                            toSerial(line + Communicator.EOL);
                    }
            }
            synchronized(BridgeServer.class)
            {
                tcpOut = null;
                if(serialClient)
                    toSerial(Communicator.serverRemoteClientShutdown);
            }
            client.close();
        }
    }

    // Each byte is one char, as jddSerialConnector writes and reads them.
    static void readSerial(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        int b;
        while((b = in.read()) != -1)
        {
            String c = String.valueOf((char) b);
            if(c.equals(Communicator.serverClient))
                identify();
            else if(c.equals(Communicator.serverClientShutdown))
                synchronized(BridgeServer.class)
                {
                    serialClient = false;
                    line.setLength(0);
                    if(tcpOut != null)
                        tcpOut.println(Communicator.serverRemoteClientShutdown);
                }
            else
            {
                line.append(c);
                if(c.charAt(0) == Communicator.EOL)
                {
                    synchronized(BridgeServer.class)
                    {
                        if(serialClient && tcpOut != null)
                            tcpOut.println(line);
                    }
                    line.setLength(0);
                }
            }
        }
    }

    static synchronized void identify() throws IOException
    {
        toSerial(Communicator.serverId);
        if(!serialClient)
        {
            serialClient = true;
            // The connector reads a chunk by its first marker only, so the id goes alone.
            try
            {
                Thread.sleep(500);
            }
            catch(InterruptedException ex)
            {
            }
            pair();
        }
    }

    static synchronized void pair()
    {
        if(serialClient && tcpOut != null)
        {
            toSerial(Communicator.serverRemoteClient);
            tcpOut.println(Communicator.serverRemoteClient);
        }
    }

    static synchronized void toSerial(String text)
    {
        try
        {
            serialOut.write(text.getBytes(StandardCharsets.ISO_8859_1));
            serialOut.flush();
        }
        catch(IOException ex)
        {
            System.out.println("Serial side failed: " + ex.getMessage());
        }
    }
}
