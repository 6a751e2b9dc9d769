/*
 * Wraps the native music routines behind plain Java methods. It loads the bundled native library
 * once, when the class is initialized. Callers either pass full records or bare PAE data, which is
 * wrapped in a fixed header first. Search types are checked against a fixed list before reaching
 * native code. pae2svg renders the same wrapped record through the Verovio toolkit instead of the
 * native library.
 */
package org.mirizo.external;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.mirizo.NativeLibrary;
import org.mirizo.verovio.fileFormat;
import org.mirizo.verovio.toolkit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeInterfaces {
  private static Logger LOGGER = LoggerFactory.getLogger( NativeInterfaces.class );

  static {
      try {
        // A load failure is only logged, and the class still finishes initializing.
        NativeLibrary.loadLibraryFromJar("/META-INF/lib/libnativeinterfaces.jnilib");
      } catch (IOException e) {
        LOGGER.error("Could not load native interfaces JAR: " + e.getMessage());
      }
    }

  private native String pae2kern(String pae);
  private native String tindex(String kern, String file);
  private native String tindexSearch(String query, String type);
  private native int themaxSearch(String query);
  private native void themaxInit();
  private native float MusalignScore();


  public String transformPaeToKern(String pae) {
    return pae2kern(pae);
  }

  public String getFileFromPAE(String pae) {
    String[] lines = pae.split("\n");
    // Without an "@start:" prefix the first line comes back unchanged; input without a newline is
    // returned whole.
    return lines[0].replace("@start:", "");
  }

  public String transformPaeToKernTemplate(String pae) {
    // Wraps bare PAE data in a fixed header with clef C-3, empty key signature and key, and time
    // signature c, so the converter gets a complete record.
    String kernInput = "@start:00000400004625-1.1.1\n";
    kernInput += "@clef:C-3\n";
    kernInput += "@keysig:\n";
    kernInput += "@key:\n";
    kernInput += "@timesig:c\n";
    kernInput += "@data:" + pae + "\n";
    kernInput += "@end:00000400004625-1.1.1\n";


    return this.transformPaeToKern(kernInput);
  }

  public String doTindex(String kern, String file) {
    // A null file name is passed to native code as "none".
    if (file == null) file = "none";
    return this.tindex(kern, file);
  }

  public String doTindexSearch(String query, String type) {
    // A type not in this list, including null, is replaced by PCH, so the native search only ever
    // sees one of these names.
    List<String> valid = Arrays.asList("PCH", "P", "PC", "MI", "DI", "INT", "I", "SD", "S", "D", "12P", "12I", "PGC", "GC", "CON", "PRC", "RC", "DUR", "IOI", "DGC", "RGC", "DRC", "RRC", "BLV", "MLV", "MPS", "MRC", "MGC");
    String checkType;
    if (valid.contains(type)) checkType = type;
    else checkType = "PCH";
    return this.tindexSearch(query, checkType);
  }

  public int doThemax(String query) {
		return this.themaxSearch(query);
  }

  public void doThemaxInit() {
		this.themaxInit();
  }

  public String pae2svg(String pae) {
    toolkit verovioToolkit = new toolkit();
    String kernInput = "@start:00000400004625-1.1.1\n";
    kernInput += "@clef:C-3\n";
    kernInput += "@keysig:\n";
    kernInput += "@key:\n";
    kernInput += "@timesig:c\n";
    kernInput += "@data:" + pae + "\n";
    kernInput += "@end:00000400004625-1.1.1\n";

    // Verovio is told the record is PAE and returns the rendered score as an SVG string.
    verovioToolkit.setFormat(fileFormat.PAE);
    verovioToolkit.loadData(kernInput);
    return verovioToolkit.renderToSvg();
  }

  public float doMusalignScore() {
    return this.MusalignScore();
  }
}
