import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The user's settings, read from a properties file. A missing or unreadable file throws.
 */
public class Settings extends Properties {

	public void loadProperties(String fileName) throws IOException {
		FileInputStream in = new FileInputStream(fileName);
		try {
			load(in);
		} finally {
			in.close();
		}
	}
}
