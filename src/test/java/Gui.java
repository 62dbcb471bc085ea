import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Drives the program's window as a user would: starts it once per JVM through Communicator.main,
 * clicks its menu items and buttons, and reads and closes the windows it opens.
 */
class Gui {

	static void start() {
		if (Communicator.mainFrame == null)
			Communicator.main(new String[0]);
	}

	// Clicked on the event thread without waiting, as a modal dialog may follow.
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	static Dialog dialog(String title) throws InterruptedException {
		Dialog[] found = new Dialog[1];
		waitFor("window " + title, () -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isVisible() && title.equals(((Dialog) w).getTitle()))
					found[0] = (Dialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	// Closes the option pane of that title and gives back its message.
	static String dismiss(String title) throws InterruptedException {
		Dialog d = dialog(title);
		Object message = find(d, JOptionPane.class, null).getMessage();
		d.dispose();
		return message.toString();
	}

	// Closes the text window of that title and gives back its text.
	static String text(String title) throws InterruptedException {
		Dialog d = dialog(title);
		JTextArea text = find(d, JTextArea.class, null);
		d.dispose();
		return text.getText();
	}

	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
		for (Component c : children) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	// The first component of that type, with that text where one is given.
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (T c : all(root, type))
			if (text == null || text.equals(((AbstractButton) c).getText()))
				return c;
		return null;
	}

	static AbstractButton menuItem(String text) {
		return find(Communicator.mainFrame.getContentPane(), AbstractButton.class, text);
	}
}
