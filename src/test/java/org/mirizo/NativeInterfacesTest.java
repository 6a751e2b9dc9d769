/*
 * Checks the NativeInterfaces calls: PAE to kern conversion, indexing a score as a tab-separated
 * feature line, feature searches, alignment scoring and SVG rendering. Index, search and score
 * calls share state on the instance, so each test calls them in order.
 */
package org.mirizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.mirizo.external.NativeInterfaces;

public class NativeInterfacesTest {
  /**
   * One complete record labelled T1; its F key signature shows up as *k[f#] in the expected kern.
   */
  static final String RECORD = "@start:T1\n@clef:G-2\n@keysig:xF\n@key:G\n@timesig:3/4\n@data:'8D/4G8AB''4C/2-'4F\n@end:T1\n";
  static final String T1 = "T1\t::3/4\t{DGABCFx\t}3,1,1,1,-4\t#512347\t:62,67,69,71,72,66\t%5,2,2,1,-6\tjUUUUD\tJUuuuD"
      + "\t~16,32,16,16,32,32\t^16,32,16,16,96\t;UDSUS\t&UDSUS\t'201211\t`3,1,2,2,3,3\t@UdduS\t=UDDUS";
  final NativeInterfaces ni = new NativeInterfaces();

  @Test
  public void paeToKern() {
    assertEquals("**kern\n*clefG2\n*k[f#]\n*M3/4\n8d\n=\n4g\n8a\n8b\n4cc\n=\n2r\n4f#\n*-", ni.transformPaeToKern(RECORD));
    assertEquals("**kern\n*k[b-e-]\n*M2/2\n2.B-\n16ee-\n16cc\n4.bb-\n4.bbn\n1r\n*-",
        ni.transformPaeToKern("@keysig:bBE\n@timesig:c/\n@data:,2.B''6EnC4.(bB)nB{1-}\n"));
    assertEquals("T1", ni.getFileFromPAE(RECORD));
  }

  @Test
  public void tindexAndThemax() {
    ni.doThemaxInit();
    assertEquals(T1, ni.doTindex(ni.transformPaeToKern(RECORD), "T1"));
    // }1,1 and {GAB occur in T1's features, while 60 is not in its pitch list 62,67,69,71,72,66.
    assertEquals(1, ni.doThemax("}1,1"));
    assertEquals(1, ni.doThemax("{GAB"));
    assertEquals(0, ni.doThemax(":60"));
    // Re-initialising empties what was indexed, so the same query now counts 0.
    ni.doThemaxInit();
    assertEquals(0, ni.doThemax("{GAB"));
  }

  @Test
  public void tindexSearchFallsBackToPitches() {
    String kern = ni.transformPaeToKernTemplate("'4GAB");
    assertEquals("query\t::4/4\t}1,1", ni.doTindexSearch(kern, "INT"));
    assertEquals("query\t::4/4\t{GAB", ni.doTindexSearch(kern, "XYZ"));
    assertEquals("query\t::4/4\t{GAB", ni.doTindexSearch(kern, null));
  }

  @Test
  public void alignmentScore() {
    ni.doTindex(ni.transformPaeToKern(RECORD), "T1");
    ni.doTindexSearch(ni.transformPaeToKernTemplate("'GAB"), "P");
    assertEquals(0.4f, ni.doMusalignScore(), 1e-6);
  }

  @Test
  public void paeToSvg() {
    // Split pieces minus one counts the ellipses: four note heads, one each for G, A, B and C.
    assertEquals(4, ni.pae2svg("'4GAB/C").split("<ellipse").length - 1);
  }
}
