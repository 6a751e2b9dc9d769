/*
 * Wraps each incoming token stream in a PAEFilter, passing the match version the base factory
 * parsed from its arguments.
 */
package org.mirizo;

import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class PAEFilterFactory extends TokenFilterFactory {
  public PAEFilterFactory(Map<String, String> args) {
    super(args);
  }

  @Override
  public TokenStream create(TokenStream input) {
    return new PAEFilter(luceneMatchVersion, input);
  }
}
