/*
 * Lists the character start offsets at which a query's terms occur in a stored field of one
 * document. It reuses the FastVectorHighlighter pipeline without producing highlighted text. The
 * FieldQuery is built once from the query and reader in the constructor. Each call then builds a
 * term stack from the document's term vector, groups it into phrases and cuts fragments. Only the
 * start offsets of the matched terms are kept.
 */
package org.mirizo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.vectorhighlight.FastVectorHighlighter;
import org.apache.lucene.search.vectorhighlight.FieldFragList;
import org.apache.lucene.search.vectorhighlight.FieldPhraseList;
import org.apache.lucene.search.vectorhighlight.FieldQuery;
import org.apache.lucene.search.vectorhighlight.FieldTermStack;
import org.apache.lucene.search.vectorhighlight.FragListBuilder;
import org.apache.lucene.search.vectorhighlight.SimpleFragListBuilder;
import org.apache.lucene.search.vectorhighlight.SimpleFragmentsBuilder;

public class PositionsExtractor {
    private final FragListBuilder fragListBuilder;
    /**
     * No cap on how many phrases FieldPhraseList collects per document.
     */
    private int phraseLimit = Integer.MAX_VALUE;
    private FieldQuery fieldQuery;
    private IndexReader reader;
    private Query query;

    public PositionsExtractor(Query query, IndexReader reader) throws IOException {
        this.fragListBuilder = new SimpleFragListBuilder();
        this.query = query;
        this.reader = reader;
        // The FieldQuery depends only on the query and reader, so it is built once and shared by
        // every getBestFragmentOffset call.
        this.fieldQuery = getFieldQuery(query, reader);
    }

    public final List<Integer> getBestFragmentOffset(int docId, String fieldName, int fragCharSize) throws IOException {
        FieldFragList fieldFragList = getFieldFragList(docId, fieldName, fragCharSize);
        return createFragmentOffsets(docId, fieldName, fieldFragList);
    }

    private FieldQuery getFieldQuery(Query query, IndexReader reader) throws IOException {
        // The two true flags turn on phrase highlighting and field matching. The builders passed
        // here are only needed to construct the highlighter and produce no output.
        FastVectorHighlighter highlighter = new FastVectorHighlighter(true, true, new SimpleFragListBuilder(), new SimpleFragmentsBuilder());
        return highlighter.getFieldQuery(query, reader);
    }

    private FieldFragList getFieldFragList(int docId, String matchedField, int fragCharSize) throws IOException {
        // Reads the document's term vector for the field, so the field must be indexed with term
        // vectors that store positions and offsets.
        final FieldTermStack fieldTermStack = new FieldTermStack(reader, docId, matchedField, fieldQuery);
        final FieldPhraseList fieldPhraseList = new FieldPhraseList(fieldTermStack, fieldQuery, phraseLimit);
        return fragListBuilder.createFieldFragList(fieldPhraseList, fragCharSize);
    }

    private List<Integer> createFragmentOffsets(int docId, String fieldName, FieldFragList fieldFragList) throws IOException {
        List<Integer> termPositions = new ArrayList<>();
        Document doc =  reader.document(docId);
        String source = doc.get(fieldName);
        // A missing or empty stored value yields an empty list, even if the fragment list has
        // entries.
        if (StringUtils.isEmpty(source)) {
            return termPositions;
        }

        List<FieldFragList.WeightedFragInfo> fragInfos = fieldFragList.getFragInfos();

        // Start offsets of every matched term in every fragment are flattened into one list in the
        // order the fragment list gives them. End offsets are dropped.
        for(FieldFragList.WeightedFragInfo fragInfo: fragInfos ) {
            List<FieldFragList.WeightedFragInfo.SubInfo> subInfos = fragInfo.getSubInfos();
            for (FieldFragList.WeightedFragInfo.SubInfo subInfo: subInfos) {
                List<FieldPhraseList.WeightedPhraseInfo.Toffs> termOffsets =  subInfo.getTermsOffsets();
                for(FieldPhraseList.WeightedPhraseInfo.Toffs termOffset: termOffsets) {
                    termPositions.add(termOffset.getStartOffset());
                }
            }
        }

        return termPositions;
    }
}
