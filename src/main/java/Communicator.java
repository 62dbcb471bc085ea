/*
 * A Swing window that connects over TCP/IP or a serial port, sends typed text and logs the
 * session. main builds the frame and a status-bar standby panel, then constructs the one
 * Communicator instance that loads settings, builds the connected panel and installs the menus.
 * Menu items and the Send button all route through interfaceHandler, which opens a connection
 * dialog, closes the link or sends text. Static fields hold the frame, panels and live connectors,
 * so static helpers such as closeConnection and connectionRunning can swap panels and toggle menu
 * items from any listener.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.DebugGraphics;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * Mixes static state shared by all listeners with instance fields for the two dialogs; only the
 * single instance made in main owns those dialogs.
 */
public class Communicator {

	/**
	 * Filled by the constructor; if loading throws, the program exits before anything reads it.
	 */
	public static Settings resource; 
	static String settingsFile = "resources/settings.jdd";
	static String logFile = "jddCommunicator.log";
	static String serverId = "¬";
	static String serverShutdown = "½";
	static String serverClient = "¼";
	static String serverClientShutdown = "¡";
	static String serverRemoteClient = "«";
	static String serverRemoteClientShutdown = "»";
	static char EOL = '|'; // End Of Line delimiter
	
	static JFrame mainFrame; // Program window	
	// Size and title
	public static int WIDTH = 400;
	public static int HEIGHT = 120;
    /**
     * Frame size while connected, set by connectionEstablished; the extra height leaves room for
     * the text areas that the standby size of WIDTH by HEIGHT cannot show.
     */
    public static int WIDTHConnected = 400;
    public static int HEIGHTConnected = 250;
    public static String TITLE = "jddCommunicator-DEMO";
	
	static JPanel mainPanel;
	/**
	 * Asked for a fresh writer by initLog each time a connection starts.
	 */
	static jddLog logger = new jddLog();
	static PrintWriter logWriter = null;
	
	// Default panel, displayed in the beginning.
	static JPanel standbyPanel;
	/**
	 * Stays null until main creates it, so the constructor and showWarningMessage must not run
	 * before main has built it.
	 */
	static JLabel progressLabel = null;
	
    // Panels for different states of connection
	static JPanel connectedPanel = new JPanel();
	static JPanel sendPanel = new JPanel();
	static JLabel serverNameLabel = new JLabel();
	
	// TEXT areas for in- and outgoing data
	static JTextArea incomingTextArea = new JTextArea();
	static JTextArea outgoingTextArea = new JTextArea();
	/**
	 * The scroll panes, not the text areas, are what get laid out and given borders and sizes.
	 */
	static JComponent incomingAggregate = new JScrollPane(incomingTextArea);
	static JComponent outgoingAggregate = new JScrollPane(outgoingTextArea);
	static JButton send = new JButton("Send");

	/**
	 * Runs from connectionRunning(true) before a connector is handed the writer; on failure it
	 * only warns, so the connection still goes ahead.
	 */
	static void initLog(){
		try {
			logWriter = logger.getWriter(logFile);
		} catch(Exception ex){ showWarningMessage("Log could not be initiated: "+ex.getMessage());}
	}
	
	// Notification if connection is disrupted
	static void connectionLost(String reason){
		// Warns first, then swaps back to the standby panel; closeConnection then stops the
		// connectors, repeats the same swap and resets the menus.
		showWarningMessage("Connection lost: "+reason);
		mainFrame.setSize(WIDTH, HEIGHT);
		mainPanel.remove(connectedPanel);
		mainPanel.add(standbyPanel);
		mainFrame.validate();
		// close all Ports
		closeConnection();
	}
	
	// About/readme dialog windows
	static jddAbout aboutWin;
	static jddReadme readmeWin;
	
	// TCP/IP connection window
	JDialog TCPIPconnectionWin = null;
	/**
	 * Built into a dialog only on the first call to openTCPIPConnectionWindow, so the host and
	 * port typed last stay in the fields.
	 */
	JPanel TCPIPPanel = new JPanel();
	JLabel labelHost = new JLabel("Host:");
	JLabel labelPort = new JLabel("Port:");
	JTextField textfieldHost = new JTextField("localhost",20);
	JTextField textfieldPort = new JTextField("1234",5);
	JPanel TCPIPButtons = new JPanel();
	JButton okTCPIP = new JButton("OK");
	JButton cancelTCPIP = new JButton("CANCEL");
	
	// serial port connection window
	JDialog serialConnectionWin = null;
	JPanel serialPanel = new JPanel();
	JLabel labelSelectPort = new JLabel("Select port");
	/**
	 * Replaced by the serial branch of interfaceHandler every time Serial connect is chosen;
	 * openSerialConnectionWindow adds whichever box is current.
	 */
	JComboBox comboBoxSerialPorts = null;
	JPanel serialButtons = new JPanel();
	JButton okSerial = new JButton("OK");
	JButton cancelSerial = new JButton("CANCEL");
	
	// class variables for connection
	static jddTCPIPConnector TCPIPCommunicator;
	/**
	 * A non-null connector means a link is set up or being set up; Send writes to each non-null
	 * one, and closeConnection and cleanup set them back to null.
	 */
	static jddSerialConnector serialCommunicator;
	
	// Pull-down menus
	JMenuBar menuBar = new JMenuBar();
	JMenu file = new JMenu("File");
	JMenuItem fileAbout = new JMenuItem("About");
	/**
	 * Static because the static connectionRunning enables and disables these items.
	 */
	static JMenu fileStart = new JMenu("Connect");
	static JMenuItem TCPIPConnect = new JMenuItem("TCP-IP connect");
	static JMenuItem serialConnect = new JMenuItem("Serial connect");	
	static JMenuItem fileStop = new JMenuItem("Disconnect");
	JMenuItem fileExit = new JMenuItem("Exit");
	/**
	 * Reused only to set the About item's mnemonic right after adding it.
	 */
	JMenuItem menuItem; // Handy item
	static JMenuItem log = new JMenuItem("View Last Log");
			
	// Actions taken when connection started/closed
	public class interfaceHandler implements ActionListener{
		/**
		 * The branches are independent ifs matched on action command, which for these buttons and
		 * items is their label text, so renaming a label keeps the match, as both sides read the
		 * same component.
		 */
		public void actionPerformed(ActionEvent e){
			String cmd = e.getActionCommand();

			if (cmd.equals(TCPIPConnect.getActionCommand())){
				openTCPIPConnectionWindow();
			}

			if (cmd.equals(serialConnect.getActionCommand())){
				progressLabel.setText("Initiating serial connection");
				// The connector is made before its port is chosen, so the dialog's Cancel and a
				// failed OK must drop it again.
				serialCommunicator = new jddSerialConnector();
			 // Fill combo box with ports
				try {
					comboBoxSerialPorts = new JComboBox(serialCommunicator.getSerialPorts());
					okSerial.setEnabled(true);
				} catch (Exception excp){
				}// HUMBUG if getserialPorts returns a zero-length array there are no ports to choose from.	
				
				// With no combo box to show, a single placeholder entry is shown and OK is
				// disabled, so the placeholder can never be passed on as a port name.
				if (comboBoxSerialPorts == null){
					String[] nullPorts = {"No ports found"};
					comboBoxSerialPorts = new JComboBox(nullPorts);
					okSerial.setEnabled(false);
				}
				openSerialConnectionWindow();
			}
			
			if (cmd.equals(fileStop.getActionCommand())){
				closeConnection();
			}
			// A send failure is treated as a lost connection, which tears down both connectors.
			if (cmd.equals(send.getActionCommand())){
				if (TCPIPCommunicator != null){
					try{	
						TCPIPCommunicator.sendString(outgoingTextArea.getText());
					}catch(Exception ex){
						connectionLost("Error sending out stream: "+ex.getMessage());
					}
				}
				if (serialCommunicator != null){
					try{
						serialCommunicator.sendString(outgoingTextArea.getText());
					}catch(Exception ex){
						connectionLost("Error sending out stream: "+ex.getMessage());
					}
				}
				// Cleared even if sending failed.
				outgoingTextArea.setText("");
			}
		}
	}
	
	
	// Constructor starts the GUI if used initially.
	public Communicator(){

		DebugGraphics.setFlashTime(30);
		// Each step updates the status label so the user sees progress while the wait cursor set
		// by main is showing.
		progressLabel.setText("Loading program resources...");
        // Load all user-settings as given by /resources/settings.jdd
		resource = new Settings();
		try {
			// showErrorMessage exits the process, so a failed load ends the program here.
			resource.loadProperties(settingsFile);
		} catch (Exception  ex) { showErrorMessage("Failed to load resources, please contact examplesoft: "+ex.getMessage()); }
				
		constructConnectedPanel();		
		
		progressLabel.setText("Adding menu bar...");
		
		aboutWin = new jddAbout();
		readmeWin = new jddReadme(); // About and readme Windows
		
		// Pull-down menu
		constructMenuBar();
		// "North" is the value of BorderLayout.NORTH, putting the menu bar above mainPanel.
		mainFrame.getContentPane().add(menuBar, "North");
		
		progressLabel.setText("Program initiated, select connection");
		
	}
	
	// TO BE CALLED BY CONNECTION 
	public static void connectionEstablished(){
		// The reverse of the standby swap in closeConnection; validate is needed for the frame to
		// lay out the new panel after the change.
		mainFrame.setSize(WIDTHConnected, HEIGHTConnected);
		mainPanel.remove(standbyPanel);
		mainPanel.add(connectedPanel, BorderLayout.CENTER);
		mainFrame.validate();
	}
	
	
	/**
	 * Each connector is flagged, stopped and its port closed, then set to null so Send skips it;
	 * the menus and standby panel are then restored.
	 */
	static void closeConnection(){	
		// close all Ports
		if (serialCommunicator != null) {
			serialCommunicator.errorInAppl = true;
			serialCommunicator.stop();
			serialCommunicator.closePort();
			serialCommunicator = null;
		}
		if (TCPIPCommunicator != null) {
			TCPIPCommunicator.stop();
			TCPIPCommunicator.errorInAppl = true;
			TCPIPCommunicator.closeTCPIPPort();
			TCPIPCommunicator = null;
		}
        connectionRunning(false);
		mainFrame.setSize(WIDTH, HEIGHT);
		mainPanel.remove(connectedPanel);
		mainPanel.add(standbyPanel);
		mainFrame.validate();
		progressLabel.setText("Connection closed");
	}	
	
	/**
	 * Used only right before System.exit: closes the ports without touching the window or menus,
	 * since the process ends next.
	 */
	static void cleanup(){
		// close all connections
		if (serialCommunicator != null) {
			serialCommunicator.closePort();
			serialCommunicator = null;
		}
		if (TCPIPCommunicator != null) {
			TCPIPCommunicator.closeTCPIPPort();
			TCPIPCommunicator = null;
		}
	}
	
	/**
	 * The dialog is modal, so the caller waits until it is dismissed; the message is also left in
	 * the status label.
	 */
	static void showWarningMessage(String message){
		JOptionPane.showMessageDialog(mainFrame, message,"Warning", JOptionPane.WARNING_MESSAGE);
		progressLabel.setText(message);
	}
	
	/**
	 * Builds the standby window, shows it with a wait cursor, then runs the constructor to finish
	 * the GUI.
	 */
	public static void main(String [] args){
		
		mainFrame = new JFrame(TITLE);
		
		mainFrame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) { 
				cleanup();
				System.exit(0); 
			}
		});		

		JOptionPane.setRootFrame(mainFrame);
		
		mainPanel = new JPanel();
		
		// Building standbyPanel which is just a status bar initially
		standbyPanel = new JPanel(){
			// Gives the standby panel 10 pixels of padding on each side around the status label.
			public Insets getInsets(){
				return new Insets(10,10,10,10);
			}		
		};
		mainPanel.setLayout(new BorderLayout());
		standbyPanel.setLayout(new BorderLayout());
		
		// Laying out default panel
		mainFrame.getContentPane().add(mainPanel,BorderLayout.CENTER);
		// Label width matches the standby window.
		Dimension d = new Dimension(WIDTH,20);
		progressLabel = new JLabel("Loading program components, please wait...");
		progressLabel.setMaximumSize(d);
		progressLabel.setPreferredSize(d);
		standbyPanel.add(progressLabel, BorderLayout.CENTER);
		mainPanel.add(standbyPanel,BorderLayout.CENTER);
		
		// Set the desired icon
		ImageIcon iconWindow = new ImageIcon("resources/jdd_ico.gif");
		mainFrame.setIconImage(iconWindow.getImage());
		
		mainFrame.setSize(WIDTH, HEIGHT);
		// Center main window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers using the fixed size, for example on a 1920 by 1080 screen: x = 960 - 200 = 760,
		// y = 540 - 60 = 480.
		mainFrame.setLocation (screenSize.width / 2 - WIDTH / 2,
							   screenSize.height / 2 - HEIGHT / 2);
		mainFrame.show();
		// The wait cursor stays on through the whole constructor and is reset once it returns.
		mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		new Communicator();
		
		mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		mainFrame.validate();
		}
	
	/**
	 * Each menu item gets its own interfaceHandler; the handler keeps no state of its own, so
	 * separate instances act alike.
	 */
	void constructMenuBar(){
		menuBar.add(file);
		file.setMnemonic('F');
		menuItem = file.add(fileAbout);
		menuItem.setMnemonic('A');
		menuItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				aboutWin.showAbout(mainFrame, "resources/jdd_logo.gif", TITLE, "1.1", "Alex Sample & Jamie Example");			
			}
		});
		file.addSeparator();
		file.add(fileStart);
		fileStart.setMnemonic('C');
		fileStart.add(TCPIPConnect);
		TCPIPConnect.addActionListener(new interfaceHandler());
		fileStart.add(serialConnect);
		serialConnect.addActionListener(new interfaceHandler());
		file.add(fileStop);
		fileStop.addActionListener(new interfaceHandler());
		file.addSeparator();
		// Disconnect stays disabled until connectionRunning(true) enables it.
		fileStop.setEnabled(false);
		file.add(fileExit);
		fileExit.setMnemonic('E');
		fileExit.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				cleanup();
				System.exit(0);
			}
		});
		
		JMenu help = new JMenu("?");
		help.setMnemonic('?');
		menuBar.add(help);
		
		log.setMnemonic('L');
		log.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){			
				// Opens the log file by name in the readme viewer; it is reachable only while no
				// connection is running.
				readmeWin.showReadme(mainFrame, TITLE+": Log",logFile);
			}
		});
		help.add(log);
		
		help.addSeparator();
		JMenuItem information = new JMenuItem("Information");
		information.setMnemonic('I');
		information.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				readmeWin.showReadme(mainFrame,"jddCommunicator v1.1: Readme","readme.txt");
			}
		});
		help.add(information);
	}

	/**
	 * The dialog and its listeners are created only on the first call, so the listeners are never
	 * added twice; later calls only show it again.
	 */
	void openTCPIPConnectionWindow(){
		if (TCPIPconnectionWin == null){
			TCPIPconnectionWin = new JDialog(mainFrame, "Connect by TCP/IP");
			TCPIPPanel.add(labelHost);
			TCPIPPanel.add(textfieldHost);
			TCPIPPanel.add(labelPort);
			TCPIPPanel.add(textfieldPort);
			okTCPIP.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// This value is used only if the port field does not parse as an integer.
					int port = 21;

					try{
						port = Integer.parseInt(textfieldPort.getText());
					} catch (NumberFormatException excp){
						Communicator.showWarningMessage("Port: "+textfieldPort.getText()+" not valid (is not an integer)");
					}
					
					try {
						// A failed connect shows the IOException message, and no menu state
						// changes because connectionRunning is never reached.
						TCPIPCommunicator = new jddTCPIPConnector(textfieldHost.getText(),port);
						serverNameLabel.setText(TCPIPCommunicator.getHost());
						Communicator.connectionRunning(true);
						if (logWriter != null)
							TCPIPCommunicator.setLogStream(logWriter);
						TCPIPCommunicator.start();
						} catch (IOException exception) {
						Communicator.showWarningMessage(exception.getMessage());
					}
					// The dialog is hidden whether or not the connection succeeded.
					TCPIPconnectionWin.setVisible(false);
				}
			});
			cancelTCPIP.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					TCPIPconnectionWin.setVisible(false);
				}
			});
			TCPIPButtons.add(okTCPIP);
			TCPIPButtons.add(cancelTCPIP);
			
			TCPIPconnectionWin.getContentPane().add(TCPIPPanel, BorderLayout.CENTER);
			TCPIPconnectionWin.getContentPane().add(TCPIPButtons, BorderLayout.SOUTH);	
					
			// pack sizes the dialog to its fields before it is centered, the same way main centers
			// the frame.
			TCPIPconnectionWin.pack();
			
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension boxSize = TCPIPconnectionWin.getSize();
			TCPIPconnectionWin.setLocation (screenSize.width / 2 - boxSize.width / 2,
											screenSize.height / 2 - boxSize.height / 2);

		}
		TCPIPconnectionWin.setVisible(true);
	}
	
	void openSerialConnectionWindow(){
		// Built on first call only; the combo box is put in afresh each time, as the OK listener
		// reads the latest one.
		serialPanel.removeAll();
		serialPanel.add(labelSelectPort);
		serialPanel.add(comboBoxSerialPorts);
		if (serialConnectionWin == null){
			serialConnectionWin = new JDialog(mainFrame, "Connect by SerialPort");
			okSerial.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					try {
						// Reads the combo box field when OK is clicked, so it uses the box built
						// for the latest attempt.
						serialCommunicator.initConnection(comboBoxSerialPorts.getSelectedItem().toString());
						
						// As with TCP/IP, the log is opened here before its writer is handed to the
						// connector, and only once the port is open.
						Communicator.connectionRunning(true);
						if (logWriter != null)
							serialCommunicator.setLogStream(logWriter);
						serialCommunicator.start();		
					} catch (Exception excp){
						Communicator.showWarningMessage(excp.getMessage());
						// The connector whose port did not open is dropped, or Send would also try it.
						serialCommunicator = null;
					}
					serialConnectionWin.setVisible(false);
				}
			});
			cancelSerial.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// The connector made for this dialog is dropped, or Send would also try it.
					serialCommunicator = null;
					serialConnectionWin.setVisible(false);
				}
			});
			serialButtons.add(okSerial);
			serialButtons.add(cancelSerial);
			
			serialConnectionWin.getContentPane().add(serialPanel, BorderLayout.CENTER);
			serialConnectionWin.getContentPane().add(serialButtons, BorderLayout.SOUTH);	
					
			// A fixed size is used here instead of pack, and it sets the size that the centering
			// below works from.
			serialConnectionWin.setSize(250,130);
			
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension boxSize = serialConnectionWin.getSize();
			serialConnectionWin.setLocation (screenSize.width / 2 - boxSize.width / 2,
											screenSize.height / 2 - boxSize.height / 2);

		}
		serialConnectionWin.setVisible(true);
	}
	
	/**
	 * Shown with a warning icon and then ends the process with status 0, so no caller code runs
	 * after it.
	 */
	static void showErrorMessage(String message){
		JOptionPane.showMessageDialog(mainFrame, message,"Critical Error", JOptionPane.WARNING_MESSAGE);
		System.exit(0);
	}
	
	/**
	 * Puts the server name at the top, the incoming text in the center and the outgoing field with
	 * Send at the bottom; the 300 by 30 size keeps the outgoing field one line tall beside the
	 * button.
	 */
	void constructConnectedPanel(){
		connectedPanel.setLayout(new BorderLayout());
		sendPanel.setLayout(new FlowLayout());
		connectedPanel.add(serverNameLabel,BorderLayout.NORTH);
		connectedPanel.add(incomingAggregate,BorderLayout.CENTER);
		incomingTextArea.setBackground(Color.lightGray);
		connectedPanel.add(sendPanel,BorderLayout.SOUTH);
		sendPanel.add(outgoingAggregate);
		outgoingAggregate.setBorder(new BevelBorder(BevelBorder.LOWERED));
		sendPanel.add(send);
		send.addActionListener(new interfaceHandler());
		Dimension d = new Dimension(300,30);
		outgoingAggregate.setPreferredSize(d);
	}
		
	/**
	 * While running, Connect and the log viewer are disabled and Disconnect is enabled; true also
	 * opens a new log writer through initLog, and false closes the current one and enables the
	 * viewer again.
	 */
	public static void connectionRunning(boolean state) {
		if (state){
			initLog();
			fileStart.setEnabled(false);
			fileStop.setEnabled(true);
			log.setEnabled(false);
		} else {
			fileStart.setEnabled(true);
			fileStop.setEnabled(false);
			// The log writer is opened when a connection starts and closed when it ends; the log
			// menu item is enabled only in between, so the viewer reads a closed file. It is still
			// null if the first log could not be opened.
			if (logWriter != null)
				logWriter.close();
			log.setEnabled(true);
		}
	}
}
