/*
 * Supplies Solr analysis chains with a PAETokenizer over the field's reader.
 */
package org.mirizo;

import java.io.Reader;
import java.util.Map;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeFactory;

public class PAETokenizerFactory extends TokenizerFactory {
  public PAETokenizerFactory(Map<String, String> args) {
    super(args);
  }

  /**
   * The attribute factory argument is ignored; the tokenizer gets only the reader.
   */
  @Override
  public Tokenizer create(AttributeFactory factory, Reader input) {
    return new PAETokenizer(input);
  }
}
