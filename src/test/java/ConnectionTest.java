/*
 * Each test gets a fresh pseudo-terminal pair and a BridgeServer in a child JVM on a free TCP
 * port. It connects the program through its menu dialogs, then plays the opposite side and waits
 * on the program's status label, panels and warning windows. A connection is made in a fixed
 * order: the dialog, the waiting status, the other side joining, then the connected view.
 * Afterwards any open connection is stopped through the menu and both child processes are ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program joins the stand-in bridge over TCP/IP or over a pseudo-terminal pair made by socat;
 * the test plays the program on the other side with the bytes that side would send.
 */
public class ConnectionTest {

	File dir;
	String programPort, bridgePort; // the two ends of the serial cable
	int tcpPort;
	Process socat, bridge;
	InputStream serialPeerIn; // the serial side, when the test plays it
	OutputStream serialPeerOut;
	Socket tcpPeer; // the TCP side, when the test plays it
	BufferedReader tcpPeerIn;

	@BeforeClass
	public static void startProgram() {
		Gui.start();
	}

	@Before
	public void startBridge() throws Exception {
		dir = Files.createTempDirectory("jdd").toFile();
		programPort = dir + "/ttyV0";
		bridgePort = dir + "/ttyV1";
		// raw and echo=0 pass bytes unchanged and send nothing back to the writer; socat makes the
		// two link names itself.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + programPort, "pty,raw,echo=0,link=" + bridgePort).start();
		// socat creates the links some time after it starts, and the bridge must not open its end
		// before then.
		Gui.waitFor("socat", () -> new File(programPort).exists() && new File(bridgePort).exists());
		tcpPort = freePort();
		// Running the bridge in its own JVM lets a test end it with destroy, which on Unix runs
		// its shutdown hook.
		bridge = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "BridgeServer", "" + tcpPort, bridgePort).redirectErrorStream(true).start();
		// With stderr merged, a startup failure prints its exception here, and it shows in the
		// assertion message.
		String started = new BufferedReader(new InputStreamReader(bridge.getInputStream())).readLine();
		assertTrue(started, started.startsWith("Bridge on TCP port"));
		// The stub CommPortIdentifier lists this device, so the serial dialog offers the program's
		// end of the pair.
		System.setProperty("javax.comm.ports", programPort);
	}

	@After
	public void stopBridge() throws Exception {
		// Only a live connection is stopped, so the program is back in standby before the
		// processes go.
		if (Communicator.fileStop.isEnabled())
			Communicator.fileStop.doClick();
		bridge.destroy();
		// waitFor blocks until the process has ended, so it no longer holds the pty or the TCP
		// port when the next test begins.
		bridge.waitFor();
		socat.destroy();
		socat.waitFor();
		dir.delete();
		if (tcpPeer != null)
			tcpPeer.close();
		if (serialPeerIn != null) {
			serialPeerIn.close();
			serialPeerOut.close();
		}
	}

	static int freePort() throws Exception {
		// Port 0 makes the system choose an unused port; closing the socket leaves that number
		// free for the bridge or for a refused connection.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	// File > Connect > TCP-IP connect on localhost and that port.
	void connectTcp(String port) throws Exception {
		Gui.click(Communicator.TCPIPConnect);
		Dialog d = Gui.dialog("Connect by TCP/IP");
		List<JTextField> fields = Gui.all(d, JTextField.class);
		fields.get(0).setText("localhost");
		fields.get(1).setText(port);
		Gui.click(Gui.find(d, JButton.class, "OK"));
	}

	// File > Connect > Serial connect on that port.
	void connectSerial(String port) throws Exception {
		Gui.click(Communicator.serialConnect);
		Dialog d = Gui.dialog("Connect by SerialPort");
		Gui.find(d, JComboBox.class, null).setSelectedItem(port);
		Gui.click(Gui.find(d, JButton.class, "OK"));
	}

	// The other program on the serial side: its id signal, the bridge's answer, then the pairing.
	void joinSerialSide() throws Exception {
		// With the program on TCP, the test takes the serial end that the program would otherwise
		// open.
		serialPeerIn = new FileInputStream(programPort);
		serialPeerOut = new FileOutputStream(programPort);
		// The bridge answers the id signal with its own id, then sends the pairing marker, since
		// the program's TCP client is already there.
		serialSend(Communicator.serverClient);
		serialRead(Communicator.serverId);
		serialRead(Communicator.serverRemoteClient);
	}

	void serialSend(String text) throws Exception {
		serialPeerOut.write(text.getBytes(StandardCharsets.ISO_8859_1));
		serialPeerOut.flush();
	}

	// What the serial side has received, up to and including that text.
	String serialRead(String until) throws Exception {
		StringBuilder read = new StringBuilder();
		Gui.waitFor(until + " on the serial side", () -> {
			try {
				// Only bytes already available are read, so the loop never blocks and the time
				// limit still applies; read keeps what earlier polls gathered.
				while (serialPeerIn.available() > 0)
					read.append((char) serialPeerIn.read());
			} catch (Exception ex) {
				throw new AssertionError(ex);
			}
			return read.indexOf(until) != -1;
		});
		return read.toString();
	}

	// The other program on the TCP side; the bridge pairs it at once.
	void joinTcpSide() throws Exception {
		tcpPeer = new Socket("localhost", tcpPort);
		// A read that waits over 15 seconds throws, in step with the limit that Gui.waitFor keeps.
		tcpPeer.setSoTimeout(15000);
		tcpPeerIn = new BufferedReader(new InputStreamReader(tcpPeer.getInputStream()));
		// The bridge sends the pairing marker as a line once the program's serial client has
		// identified itself.
		assertEquals(Communicator.serverRemoteClient, tcpPeerIn.readLine());
	}

	// What the other program sends over TCP: the line, then LF and CR.
	void tcpSend(String line) throws Exception {
		tcpPeer.getOutputStream().write((line + "\n\r").getBytes());
	}

	void awaitStatus(String status) throws Exception {
		Gui.waitFor(status, () -> status.equals(Communicator.progressLabel.getText()));
	}

	void awaitConnectedView() throws Exception {
		Gui.waitFor("the connected view", () -> Communicator.connectedPanel.getParent() == Communicator.mainPanel
				&& Communicator.mainFrame.getHeight() == Communicator.HEIGHTConnected);
	}

	// The status is set last; the one before may still read the same.
	void awaitStandby() throws Exception {
		Gui.waitFor("standby", () -> Communicator.fileStart.isEnabled() && Communicator.standbyPanel.getParent() == Communicator.mainPanel
				&& "Connection closed".equals(Communicator.progressLabel.getText()));
	}

	void connectedOverTcp() throws Exception {
		connectTcp("" + tcpPort);
		awaitStatus("Connected, awaiting remote com client");
		joinSerialSide();
		awaitConnectedView();
	}

	void connectedOverSerial() throws Exception {
		connectSerial(programPort);
		awaitStatus("Connected to server, awaiting remote TCP-IP cliente");
		joinTcpSide();
		awaitConnectedView();
	}

	@Test
	public void tcpConnectShowsTheConnectedViewWithTheHost() throws Exception {
		connectedOverTcp();
		assertEquals("Host :localhost:" + tcpPort, Communicator.serverNameLabel.getText());
	}

	@Test
	public void tcpConnectWarnsOfABadOrRefusedPort() throws Exception {
		connectTcp("abc");
		// Each dismiss waits for the next Warning window, so the two messages must come in this
		// order.
		assertEquals("Port: abc not valid (is not an integer)", Gui.dismiss("Warning"));
		assertEquals("Connection refused", Gui.dismiss("Warning")); // then tried on port 21
		connectTcp("" + freePort());
		assertEquals("Connection refused", Gui.dismiss("Warning"));
		assertTrue(Communicator.fileStart.isEnabled());
	}

	@Test
	public void serialConnectShowsTheConnectedView() throws Exception {
		connectedOverSerial();
		assertTrue(Communicator.fileStop.isEnabled());
	}

	@Test
	public void serialConnectWarnsOfAPortThatDoesNotOpen() throws Exception {
		String missing = dir + "/ttyV2";
		// The dialog lists a device that doesn't exist, so the stub's open throws a message ending
		// in its path.
		System.setProperty("javax.comm.ports", missing);
		connectSerial(missing);
		assertTrue(Gui.dismiss("Warning").endsWith(missing));
		Gui.waitFor("the connector dropped", () -> Communicator.serialCommunicator == null);
		assertTrue(Communicator.fileStart.isEnabled());
	}

	@Test
	public void sendOverSerialReachesTheTcpSideAndBack() throws Exception {
		connectedOverSerial();
		Communicator.outgoingTextArea.setText("hello");
		Gui.click(Communicator.send);
		// The bridge keeps the end marker when it passes a serial line on, so the TCP side reads
		// it before the line break.
		assertEquals(programPort + ": hello|", tcpPeerIn.readLine());
		Gui.waitFor("the cleared field", () -> Communicator.outgoingTextArea.getText().isEmpty());
		tcpSend("/127.0.0.1: hi");
		Gui.waitFor("the received line", () -> Communicator.incomingTextArea.getText().endsWith(programPort + ": hello\n/127.0.0.1: hi\n"));
	}

	@Test
	public void sendOverTcpReachesTheSerialSideAndBack() throws Exception {
		Gui.click(Communicator.serialConnect); // a serial connection begun and cancelled first
		Gui.find(Gui.dialog("Connect by SerialPort"), JButton.class, "CANCEL").doClick();
		connectedOverTcp();
		// The program puts its own socket's local address in front of each line it sends.
		String prefix = jddTCPIPConnector.connection.getLocalAddress() + ": ";
		Communicator.outgoingTextArea.setText("hello");
		Gui.click(Communicator.send);
		assertTrue(serialRead("|").endsWith(prefix + "hello|"));
		serialSend("/dev/ttyS1: hi|");
		Gui.waitFor("the received line", () -> Communicator.incomingTextArea.getText().endsWith(prefix + "hello\n/dev/ttyS1: hi\n"));
		assertEquals("", Communicator.outgoingTextArea.getText());
	}

	@Test
	public void disconnectReturnsToStandbyAndTellsTheOtherSide() throws Exception {
		connectedOverTcp();
		Gui.click(Communicator.fileStop);
		awaitStandby();
		serialRead(Communicator.serverRemoteClientShutdown);
		Gui.click(Communicator.log);
		String text = Gui.text("jddCommunicator-DEMO: Log");
		assertTrue(text, text.contains("Sending disconnecting signal"));
	}

	@Test
	public void otherSideDisconnectingIsAConnectionLost() throws Exception {
		connectedOverSerial();
		// A line holding the client shutdown marker ends the bridge's TCP session instead of being
		// passed on; the bridge then tells the serial side that its remote client has gone.
		tcpSend("/127.0.0.1: " + Communicator.serverClientShutdown);
		assertEquals("Connection lost: Connection lost: Remote client shutdown", Gui.dismiss("Warning"));
		awaitStandby();
	}

	@Test
	public void bridgeEndingIsAConnectionLost() throws Exception {
		connectedOverTcp();
		// Ending the bridge runs its shutdown hook, which sends the shutdown marker to both sides
		// before the process exits.
		bridge.destroy();
		assertEquals("Connection lost: Connection lost: Server is shutting down", Gui.dismiss("Warning"));
		awaitStandby();
	}

	@Test
	public void serverClosingTheConnectionIsAConnectionLost() throws Exception {
		ServerSocket server = new ServerSocket(0);
		connectTcp("" + server.getLocalPort());
		// A bare server that accepts and closes at once, so the program meets the end of the
		// stream without any bridge marker.
		server.accept().close();
		assertEquals("Connection lost: Connection lost: Server closed the connection", Gui.dismiss("Warning"));
		awaitStandby();
		server.close();
	}
}
