/*
 * Launches Main as a separate JVM whose working directory is a temporary folder holding one
 * malformed XML file. It then checks that the file is renamed with a .bad suffix and that the
 * captured output names the scanned folder and the rename.
 */
package demo.processor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void mainScansTheFolderItIsStartedIn() throws Exception {
    File dir = tmp.newFolder("watched");
    XmlFileProcessorTest.write(dir, "bad.xml", "not xml\n");
    File out = tmp.newFile("out.txt");
    // Uses the running JVM's java binary and classpath so the child process finds the same
    // classes.
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "demo.processor.Main")
        .directory(dir).redirectErrorStream(true).redirectOutput(out).start();
    try {
      XmlFileProcessorTest.waitFor(() -> new File(dir, "bad.xml.bad").isFile(), 5);
      String path = dir.getCanonicalPath();
      XmlFileProcessorTest.waitFor(() -> read(out).contains("Scanning " + path), 5);
      assertTrue(read(out).contains("File bad.xml failed, renamed to bad.xml.bad"));
    } finally {
      // Runs even when an assertion fails, so the child process does not outlive the test.
      p.destroy();
    }
  }

  private static String read(File f) {
    try {
      return Files.readString(f.toPath());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
