/*
 * Reads the whole named file into a read-only text area and shows it in a modeless, scrollable
 * dialog centred on the owner, so the call returns while the window stays open.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a text file, read-only and scrollable, in a window over the program window.
 */
public class jddReadme {

	public void showReadme(JFrame owner, String title, String fileName) {
		JTextArea text = new JTextArea();
		try {
			text.setText(new String(Files.readAllBytes(Paths.get(fileName))));
		} catch (IOException ex) {
			// A missing or unreadable file still opens the window, with this line as its text.
			text.setText("The file "+fileName+" could not be read.");
		}
		text.setEditable(false);
		text.setCaretPosition(0);
		JDialog readmeDialog = new JDialog(owner, title);
		readmeDialog.getContentPane().add(new JScrollPane(text));
		readmeDialog.setSize(620, 400);
		readmeDialog.setLocationRelativeTo(owner);
		readmeDialog.setVisible(true);
	}
}
