/*
 * Rewrites each incoming term by sending it through a native conversion and search, then replacing
 * it with one field of the tab-separated result. The term is stripped of asterisks and split into
 * data and format, the data is wrapped in a fixed header and converted, and the search runs with
 * that format. A leading or trailing wildcard on the original term is carried over to the
 * replacement. Each call creates its own NativeInterfaces instance.
 */
package org.mirizo;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.CharacterUtils;
import org.apache.lucene.util.Version;
import org.mirizo.external.NativeInterfaces;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PAEFilter extends TokenFilter {
  private final CharacterUtils charUtils;
  private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
  private static Logger LOGGER = LoggerFactory.getLogger( PAEFilter.class );

  public PAEFilter(Version matchVersion, TokenStream in) {
    super(in);
    charUtils = CharacterUtils.getInstance(matchVersion);
  }

  @Override
  public final boolean incrementToken() throws IOException {
    if (!input.incrementToken()) {
      return false;
    }

    StringBuilder sb = new StringBuilder();
    final char[] buffer = termAtt.buffer();
    final int length = termAtt.length();
    sb.append(buffer, 0, length);
    String param = sb.toString();
    // Asterisks are removed wherever they occur, but only the first and last positions get one
    // back later.
    String input_data = param.replace("*", "");
    String input_format = "PCH";

 		// A suffix after the first hyphen picks the search format, e.g. "12345-MI*" gives data
 		// "12345" and format "MI". Later hyphen parts are ignored, and without a hyphen the format
 		// stays PCH.
 		if (param.contains("-")) {
 			String[] parts = input_data.split("-");
 			input_data = parts[0];
 			if (parts.length > 1) input_format = parts[1];
 		}

    NativeInterfaces nativeInterfaces = new NativeInterfaces();
    String kern = nativeInterfaces.transformPaeToKernTemplate(input_data);

    String tindexResult = nativeInterfaces.doTindexSearch(kern, input_format);
    String match = param;

		String [] result_parts = tindexResult.split("\t");
		for (int i = 0; i < result_parts.length; i++) {
			String part = result_parts[i];
			// Fields holding "ZC=" or "::" are skipped. The first remaining field that contains
			// any of the listed characters becomes the new term; without one the term stays as given.
			if (part.contains("ZC=") || part.contains("::")) continue;
			if (StringUtils.containsAny(part, "{#:%}jJ~^;&'`@=")) {
				match = part;
				break;
			}
		}

    // All whitespace is stripped from the chosen field, or from the original term when no field
    // was chosen.
    match = match.replaceAll("\\s+","");

		// A trailing wildcard on the original term is appended if the match lacks one. A leading
		// one replaces the match's first character rather than being prepended.
		if (param.charAt(param.length()-1) == '*' && match.charAt(match.length()-1) != '*')
			match = match + "*";
		if (param.charAt(0) == '*' && match.charAt(0) != '*')
			match = "*" + match.substring(1);

    termAtt.setEmpty();
    termAtt.copyBuffer(match.toCharArray(), 0, match.length());
    return true;
  }
}
