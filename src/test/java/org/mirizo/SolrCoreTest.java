/*
 * Starts an embedded core from the solr directory, indexes four one-line records, and asserts
 * which ids each query returns. Queries go through ids, which sorts by id and joins the ids with
 * commas.
 */
package org.mirizo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped solr/ home in an embedded core, records indexed through the update handler. */
public class SolrCoreTest {
  static CoreContainer container;
  static EmbeddedSolrServer server;

  @BeforeClass
  public static void start() throws Exception {
    // Set before load so the core keeps its index in memory.
    System.setProperty("solr.directoryFactory", "solr.RAMDirectoryFactory");
    container = new CoreContainer("solr");
    container.load();
    server = new EmbeddedSolrServer(container, "pae");
    String[][] records = {{"A", "'4GABC"}, {"B", "'4CDE"}, {"C", "'4AGF"}, {"D", "'4CGAB"}};
    for (String[] r : records) {
      SolrInputDocument doc = new SolrInputDocument();
      doc.addField("id", r[0]);
      // Each id also labels the record's @start and @end lines.
      doc.addField("pae", "@start:" + r[0] + "\n@clef:G-2\n@keysig:\n@timesig:c\n@data:" + r[1] + "\n@end:" + r[0] + "\n");
      server.add(doc);
    }
    server.commit();
  }

  @AfterClass
  public static void stop() {
    container.shutdown();
  }

  static String ids(SolrQuery query) throws Exception {
    List<String> ids = new ArrayList<>();
    // Sorting by id makes the joined string independent of relevance order.
    for (SolrDocument doc : server.query(query.setSort("id", SolrQuery.ORDER.asc)).getResults()) ids.add((String) doc.get("id"));
    return String.join(",", ids);
  }

  @Test
  public void themaxParser() throws Exception {
    // Anchored pitch search matches only A, whose data begins GAB; D contains GAB later.
    assertEquals("A", ids(new SolrQuery("{!themax}GAB").setParam("tfType", "P").setParam("tfAnchor", "true")));
    assertEquals("A,B,D", ids(new SolrQuery("{!themax}GAB").setParam("tfType", "12I")));
  }

  @Test
  public void standardParserThroughPAEFilter() throws Exception {
    // A trailing star matches A, whose pitches begin GAB; a leading star also finds D; exact terms
    // match only whole sequences, so GAB-P finds none.
    assertEquals("A", ids(new SolrQuery("pae:GAB-P*")));
    assertEquals("A,D", ids(new SolrQuery("pae:*GAB-P*")));
    assertEquals("A", ids(new SolrQuery("pae:GABC-P")));
    assertEquals("", ids(new SolrQuery("pae:GAB-P")));
  }
}
