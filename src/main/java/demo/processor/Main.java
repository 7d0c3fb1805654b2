/*
 * Starts a background XML folder scanner, then prints which folder it watches.
 */
package demo.processor;

public class Main {

  public static void main(String[] args) {
    XmlFileProcessor proc = XmlFileProcessor.createInstance();
    proc.start();
    System.out.println("Scanning " + proc.getIntakePath());
  }

}
