/*
 * Exercises XmlFileProcessor through its scheduled scan of an intake folder: .xml files without an
 * XML declaration are renamed to .bad and counted as errors, while other files and folders stay in
 * place. Each test sets the path, calls start(), then polls with waitFor until the scan's effects
 * appear. The @After hook stops the processor so no scan thread outlives a test. MainTest reuses
 * waitFor and write.
 */
package demo.processor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlFileProcessorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit builds a new test instance for each test method, so each test gets its own processor and
   * counters.
   */
  private final XmlFileProcessor proc = XmlFileProcessor.createInstance();

  @After
  public void stopProcessor() {
    proc.stop();
  }

  /** Polls until the condition holds, failing after the given number of seconds; a wait of
   * 2 s after start() is shorter than the 3 s period, so it sees only the first scan. */
  static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
    // The long multiplier keeps the millisecond sum in long arithmetic; 2 seconds gives a deadline
    // 2000 ms ahead.
    long deadline = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      assertTrue("condition not met in " + seconds + " s", System.currentTimeMillis() < deadline);
      Thread.sleep(50);
    }
  }

  static void write(File dir, String name, String text) throws Exception {
    Files.writeString(new File(dir, name).toPath(), text);
  }

  @Test
  public void scanRenamesOnlyXmlFilesWithoutHeaderAndCountsThem() throws Exception {
    File dir = tmp.getRoot();
    write(dir, "good.xml", "<?xml version=\"1.0\"?>\n<a/>\n");
    write(dir, "bad.xml", "<a/>\n");
    write(dir, "empty.xml", "");
    write(dir, "notes.txt", "text\n");
    write(dir, "taken.xml", "new\n");
    write(dir, "taken.xml.bad", "old\n");
    tmp.newFolder("dir.xml");

    proc.setIntakePath(dir.getPath());
    proc.start();
    // The three errors are bad.xml, empty.xml and taken.xml, and good.xml counts as processed.
    waitFor(() -> proc.getErrorCount() == 3 && proc.getProcessedCount() >= 1, 2);

    assertTrue(new File(dir, "bad.xml.bad").isFile());
    assertTrue(new File(dir, "empty.xml.bad").isFile());
    assertTrue(new File(dir, "good.xml").isFile());
    assertTrue(new File(dir, "notes.txt").isFile());
    assertTrue(new File(dir, "dir.xml").isDirectory());
    // a taken .bad name is kept, and the bad file stays for the next scan
    assertEquals("old\n", Files.readString(new File(dir, "taken.xml.bad").toPath()));
    assertTrue(new File(dir, "taken.xml").isFile());
    assertEquals(3, proc.getErrorCount());
  }

  @Test
  public void secondStartAddsNoTaskAndStartAfterStopScansAgain() throws Exception {
    File dir = tmp.getRoot();
    proc.setIntakePath(dir.getPath());
    proc.start();
    ScheduledThreadPoolExecutor exec = proc.scanTaskExec;
    proc.start();
    // The second start() keeps the same executor instead of scheduling another task.
    assertSame(exec, proc.scanTaskExec);
    assertTrue(proc.isStarted());

    proc.stop();
    assertFalse(proc.isStarted());
    assertTrue(exec.isShutdown());
    // A repeated stop() must not throw.
    proc.stop();

    write(dir, "late.xml", "late\n");
    proc.start();
    waitFor(() -> new File(dir, "late.xml.bad").isFile(), 2);
  }

  @Test
  public void intakePathChangeTakesEffectAfterRestartAndMissingFolderIsNoError() throws Exception {
    File missing = new File(tmp.getRoot(), "missing");
    File dir = tmp.newFolder("intake");
    write(dir, "bad.xml", "bad\n");

    proc.setIntakePath(missing.getPath());
    proc.start();
    proc.setIntakePath(dir.getPath());
    // The setter stores the absolute form of the path, while the running scan keeps the folder it
    // started with.
    assertEquals(dir.getAbsolutePath(), proc.getIntakePath());
    // a second run shows the scan of the missing folder threw nothing
    waitFor(() -> proc.scanTaskExec.getCompletedTaskCount() >= 2, 5);
    assertTrue(new File(dir, "bad.xml").isFile());
    assertEquals(0, proc.getErrorCount());

    proc.stop();
    proc.start();
    // The new folder is scanned only after the restart, which gives its first error.
    waitFor(() -> new File(dir, "bad.xml.bad").isFile(), 2);
    assertEquals(1, proc.getErrorCount());
  }
}
