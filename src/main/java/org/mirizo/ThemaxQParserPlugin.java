/*
 * Registers a Solr query parser that turns a melodic query string into a query on the "pae" field.
 * The string is converted to kern and searched natively with the tfType format, and the third tab
 * field of the result becomes the pattern. With tfAnchor "true" the pattern is a prefix. Otherwise
 * it is escaped and matched anywhere in the term by a regular expression.
 */
package org.mirizo;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.QParser;
import org.apache.solr.search.QParserPlugin;
import org.mirizo.external.NativeInterfaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemaxQParserPlugin extends QParserPlugin {
  public static String NAME = "themax";
  private static Logger LOGGER = LoggerFactory.getLogger( ThemaxQParserPlugin.class );

  @Override
  public void init(NamedList args) {
  }

  @Override
  public QParser createParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
    return new QParser(qstr, localParams, params, req) {
      @Override
      public Query parse() {

        // Either parameter may be absent; a missing or unknown tfType falls back to PCH inside
        // doTindexSearch.
        String type = params.get("tfType");
        String anchor = params.get("tfAnchor");

        NativeInterfaces nativeInterfaces = new NativeInterfaces();
        String kern = nativeInterfaces.transformPaeToKernTemplate(qstr);

        String tindexResult = nativeInterfaces.doTindexSearch(kern, type);
        LOGGER.error(anchor);
        // A native result with fewer than three tab fields throws here.
        String match = tindexResult.split("\t")[2];
        if ("true".equals(anchor)) {
          return new PrefixQuery(new Term("pae", match));
        } else {
          // Drops the first character and escapes regex operators, e.g. "xa+b" becomes "a\+b" and
          // the regexp ".*a\+b.*".
          match = match.substring(1).replaceAll("[.?+*|{}\\[\\]()\"\\\\#@&<>~]", "\\\\$0");
          return new RegexpQuery(new Term("pae", ".*" + match + ".*"));
        }

      }
    };
  }
}
