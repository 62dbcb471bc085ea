import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Opens the log of one connection; the file is begun afresh each time.
 */
public class jddLog {

	public PrintWriter getWriter(String fileName) throws IOException {
		return new PrintWriter(new FileWriter(fileName));
	}
}
