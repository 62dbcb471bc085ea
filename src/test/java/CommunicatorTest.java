/*
 * JUnit checks of the program's standby window, its menu items and the windows they open, run
 * through Gui against the one program instance that Gui.start launches for the whole JVM. Tests
 * that open a window read it and close it again, so the shared frame stays in standby for the next
 * test. The exit test swaps in a security manager so that System.exit can be observed without
 * ending the test run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dialog;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.security.Permission;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

public class CommunicatorTest {

	@BeforeClass
	public static void startProgram() {
		Gui.start();
	}

	@Test
	public void startShowsStandbyWindowWithMenus() {
		assertEquals("jddCommunicator-DEMO", Communicator.mainFrame.getTitle());
		assertNotNull(Communicator.mainFrame.getIconImage());
		assertEquals("Program initiated, select connection", Communicator.progressLabel.getText());
		for (String item : new String[] {"About", "TCP-IP connect", "Serial connect", "Disconnect", "Exit", "View Last Log", "Information"})
			assertNotNull(item, Gui.menuItem(item));
		// No connection exists yet, so disconnecting is not offered.
		assertFalse(Gui.menuItem("Disconnect").isEnabled());
	}

	@Test
	public void aboutShowsTitleVersionAndAuthors() throws Exception {
		Gui.click(Gui.menuItem("About"));
		String about = Gui.dismiss("About jddCommunicator-DEMO");
		assertTrue(about, about.contains("1.1") && about.contains("Alex Sample & Jamie Example"));
	}

	@Test
	public void informationShowsReadme() throws Exception {
		Gui.click(Gui.menuItem("Information"));
		JTextArea text = Gui.find(Gui.dialog("jddCommunicator v1.1: Readme"), JTextArea.class, null);
		assertFalse(text.isEditable());
		assertTrue(Gui.text("jddCommunicator v1.1: Readme").contains("TCP-IP connect"));
	}

	@Test
	public void viewLastLogBeforeAnyConnectionSaysItCannotBeRead() throws Exception {
		// Without a log file, the window shows the read-failure text that jddReadme puts in place
		// of the contents.
		new File(Communicator.logFile).delete();
		Gui.click(Gui.menuItem("View Last Log"));
		String text = Gui.text("jddCommunicator-DEMO: Log");
		assertTrue(text, text.contains("could not be read"));
	}

	@Test
	public void serialConnectListsTheStandInPorts() throws Exception {
		// The stub CommPortIdentifier appends these names after the ports jSerialComm finds, so
		// they are the last two items in the list.
		System.setProperty("javax.comm.ports", "/tmp/jddTestPortA" + File.pathSeparator + "/tmp/jddTestPortB");
		Gui.click(Gui.menuItem("Serial connect"));
		Dialog ports = Gui.dialog("Connect by SerialPort");
		JComboBox<?> combo = Gui.find(ports, JComboBox.class, null);
		boolean okEnabled = Gui.find(ports, JButton.class, "OK").isEnabled();
		// The dialog is cancelled before any assertion, so a failure doesn't leave it open over
		// later tests.
		Gui.find(ports, JButton.class, "CANCEL").doClick();
		assertEquals("/tmp/jddTestPortB", combo.getItemAt(combo.getItemCount() - 1));
		assertEquals("/tmp/jddTestPortA", combo.getItemAt(combo.getItemCount() - 2));
		assertTrue(okEnabled);
	}

	@Test(expected = IOException.class)
	public void missingSettingsFileThrows() throws Exception {
		new Settings().loadProperties("resources/no-such-settings.jdd");
	}

	@Test
	public void exitAndClosingTheWindowEndTheProgram() {
		// Every permission is granted, but each System.exit becomes an exception that carries its
		// status, so the JVM survives and the status can be checked.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			try {
				// doClick runs on this thread, unlike Gui.click, so the exception from the exit
				// call reaches this catch.
				Gui.menuItem("Exit").doClick();
				fail("Exit did not end the program");
			} catch (SecurityException expected) {
				assertEquals("exit 0", expected.getMessage());
			}
			try {
				Communicator.mainFrame.dispatchEvent(new WindowEvent(Communicator.mainFrame, WindowEvent.WINDOW_CLOSING));
				fail("Closing the window did not end the program");
			} catch (SecurityException expected) {
				assertEquals("exit 0", expected.getMessage());
			}
		} finally {
			// Removed again so that JUnit and later code can end the JVM.
			System.setSecurityManager(null);
		}
	}
}
