import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The About dialog: logo, title, version and authors, over the program window.
 */
public class jddAbout {

	public void showAbout(JFrame owner, String logoFile, String title, String version, String authors) {
		JOptionPane.showMessageDialog(owner, title+"\nVersion "+version+"\n"+authors, "About "+title,
				JOptionPane.INFORMATION_MESSAGE, new ImageIcon(logoFile));
	}
}
