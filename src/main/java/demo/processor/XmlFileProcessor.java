package demo.processor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class can be used to scan a folder for XML files.<br>
 * Any file ending with ".xml" that does not have a valid XML header 
 * is renamed with a ".bad" extension; otherwise it is left untouched.<br><br>
 *  
 * This class can perform in multiple-instances mode, provided that each instance points to a different 
 * location.<br><br>
 * <b>NOTE</b> This implementation is arbitrary, and not meant to be fully compliant to the XML specification.<br> 
 */
public class XmlFileProcessor {
  
  private static final String XML_PREAMBLE_START = "<?xml";
  private static final String XML_PREAMBLE_END = "?>";

  File location = new File(".");      // points to the current working folder
  private volatile boolean started = false;    // denotes the running state
  ScheduledThreadPoolExecutor scanTaskExec;
  
  private volatile long errorCount;            // counts all processing errors
  private volatile long processCount;          // counts all processed files within current uptime
      
  /**
   * Alternative to constructor (also avoids setting the whole class as a "singleton")
   * 
   * @return a new instance of the class
   */
  public static XmlFileProcessor createInstance() {
    return new XmlFileProcessor();
  }
  
  /**
   * Hidden constructor; use createInstance() instead.
   */
  private XmlFileProcessor() {
    // nothing to explicitly init
  }
  
  /**
   * Starts an asynchronous file processor, that executes every three seconds; 
   * default start folder is the current execution folder.
   * 
   * The method returns immediately if method is already started. 
   */
  public void start() {
    // Calling start again while running schedules no second task.
    if (started) return;
    scanTaskExec = new ScheduledThreadPoolExecutor(1);
    // Set before scheduling: the scan skips every file while started is false.
    started = true;
    // The first scan runs at once, then every 3000 ms; the task keeps the folder given here, so
    // setIntakePath takes effect only after stop and start.
    scanTaskExec.scheduleAtFixedRate(new ScanTask(location), 0, 3000, TimeUnit.MILLISECONDS);
  }
  
  /**
   * Stops the XML processor, in case is already started.
   */
  public void stop() {
    if (!started)
      return;
    // Pending scans are cancelled; a scan in progress stops at its next file once started is
    // false.
    scanTaskExec.shutdown();
    // A shut-down executor cannot be reused, so start creates a new one.
    scanTaskExec = null;
    started = false;
  }
  
  /**
   * Signals if XML processor has been started or not.
   * 
   * @return started status
   */
  public boolean isStarted() {
    return started;
  }
  
  /**
   * Changes the intake folder.
   * 
   * @param path path to the new intake folder
   */
  public void setIntakePath(String path) {
    location = new File(path);
  }
  
  /**
   * Gets the path of the folder being monitored for XML files.
   * If none has been previously set, default is the current working folder.
   * 
   * @return the absolute path of the intake folder
   */
  public String getIntakePath() {
    return (location != null)? location.getAbsolutePath() : null;
  }
  
  /**
   * Gets the number of XML files that got a processing error.
   * 
   * @return total number of errors
   */  
  public long getErrorCount() {
    return errorCount;
  }
  
  /**
   * Returns the number of processed XML files within current instance uptime.
   * 
   * @return total number of processed files
   */
  public long getProcessedCount() {
    return processCount;
  }
  
  /**
   * Task to execute at startup time and defined intervals. 
   */
  private class ScanTask implements Runnable {
    
    private File location;
    
    public ScanTask(File loc) {
      if (loc == null)
        throw new IllegalStateException("Provide a valid location");
      location = loc;
    }
    
    /**
     * Checks if file contents include a fairly valid "preamble" denoting it is a proper XML file.
     * 
     * @param file XML filename
     * @return true if a valid XML file; otherwise false
     * @throws IOException
     */
    private boolean isValidXmlFile(File file) throws IOException {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      String firstLine = reader.readLine();
      reader.close();
      // Only the first line is checked, e.g. <?xml version="1.0"?> passes, but a header followed
      // by markup on the same line does not.
      return (firstLine.startsWith(XML_PREAMBLE_START) && firstLine.endsWith(XML_PREAMBLE_END));
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
      // filter all files with ".xml" extension
      File[] list = location.listFiles(new FilenameFilter() {
          public boolean accept(File dir, String name) { 
            return name.endsWith(".xml"); 
          } 
       });
      
      // listFiles returns null when the location is not a readable folder
      if (list != null && list.length > 0) {
        for (File f : list){
          // Directories named *.xml are skipped, and a stop during a scan skips the remaining
          // files.
          if (!f.isFile() || !started)
            continue;
          boolean valid = false;
          try {
            // An empty or unreadable file leaves valid false and is renamed.
            valid = isValidXmlFile(f);
          } catch (Exception ex) {
            // file is still not a valid XML file
          }
          // Valid files stay in place, so each one is counted again on every scan.
          if (valid)
            processCount++;
          else {
            System.out.println("File "+f.getName()+" failed, renamed to "+f.getName()+".bad");
            // A file that cannot be renamed, or whose .bad name is taken, stays and is tried again
            // on the next scan; an existing .bad file is not replaced.
            File bad = new File(f.getParent(), f.getName()+".bad");
            if (bad.exists() || !f.renameTo(bad))
              System.out.println("File "+f.getName()+" could not be renamed");
            errorCount++;
          }
        }
      }
    }
    
  }
  
}
