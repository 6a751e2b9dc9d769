/*
 * Tokenizes a whole PAE record at once. It reads the reader to the end, converts the text to kern,
 * takes a file name from the first line and hands both to the native indexer. The indexer returns
 * tab-separated fields, which become the tokens. reset must run before incrementToken, since the
 * token array is only filled there.
 */
package org.mirizo;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.mirizo.external.NativeInterfaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PAETokenizer extends Tokenizer {
  private static Logger LOGGER = LoggerFactory.getLogger(PAETokenizer.class);
  private String[] tokens;
  /**
   * Index of the next tab field to emit; the first two fields of the native result are never
   * emitted as tokens.
   */
  private int tokOffset = 2;

  public PAETokenizer(Reader in) {
    super(in);
  }

  private void splitStream() {
    StringBuilder sb = new StringBuilder();
    NativeInterfaces nativeInterfaces = new NativeInterfaces();
    char[] buffer = new char[512];
    while (true) {
       final int length;
       try {
         length = input.read(buffer, 0, buffer.length);
       } catch (IOException ex) {
         break;
       }
       if (length == -1) break;
       sb.append(buffer, 0, length);
    }

    String kern = nativeInterfaces.transformPaeToKern(sb.toString());
    // Uses the first line of the raw input with "@start:" removed, while the kern conversion gets
    // the whole text.
    String filename = nativeInterfaces.getFileFromPAE(sb.toString());
    String tindexResult = nativeInterfaces.doTindex(kern, filename);
    this.tokens = tindexResult.split("\t");
  }

  private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
  private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
  private final PositionIncrementAttribute posIncrAtt = addAttribute(PositionIncrementAttribute.class);
  private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);


  @Override
  public final boolean incrementToken() throws IOException {
    clearAttributes();
    if (this.tokOffset >= this.tokens.length) {
      return false;
    } else {
      String token = tokens[this.tokOffset];
      posIncrAtt.setPositionIncrement(1);
      // clearAttributes above emptied the term, so append leaves it holding exactly this field.
      this.termAtt.append(token);

      this.tokOffset++;
      return true;
    }
  }

  @Override
  public final void end() throws IOException {
    super.end();
    // No character offsets are tracked, so the final offset is reported as zero.
    this.offsetAtt.setOffset(0, 0);
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    this.tokOffset = 2;
    this.splitStream();
  }
}
