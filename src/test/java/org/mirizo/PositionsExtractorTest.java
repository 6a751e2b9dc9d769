/*
 * Indexes one in-memory document and checks that PositionsExtractor reports the start character
 * offset of each match of a term query in a field.
 */
package org.mirizo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.Test;

public class PositionsExtractorTest {
  @Test
  public void startOffsetsOfMatches() throws Exception {
    RAMDirectory dir = new RAMDirectory();
    // Positions and offsets are stored in the term vectors so each token keeps its character span.
    FieldType type = new FieldType(TextField.TYPE_STORED);
    type.setStoreTermVectors(true);
    type.setStoreTermVectorPositions(true);
    type.setStoreTermVectorOffsets(true);
    try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_4_10_4, new WhitespaceAnalyzer(Version.LUCENE_4_10_4)))) {
      Document doc = new Document();
      doc.add(new Field("text", "gab cde gab fga", type));
      writer.addDocument(doc);
    }
    try (DirectoryReader reader = DirectoryReader.open(dir)) {
      PositionsExtractor extractor = new PositionsExtractor(new TermQuery(new Term("text", "gab")), reader);
      // In gab cde gab fga the two gab tokens start at characters 0 and 8.
      assertEquals(Arrays.asList(0, 8), extractor.getBestFragmentOffset(0, "text", 100));
      // A field the document lacks yields an empty list rather than an error.
      assertEquals(Arrays.asList(), extractor.getBestFragmentOffset(0, "other", 100));
    }
  }
}
