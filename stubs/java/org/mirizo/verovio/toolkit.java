// Plain stand-in for the engraving library's Java binding: a renderer is not rebuilt. It draws a
// staff, one note head per note of the record's @data: line and a vertical line per barline.
package org.mirizo.verovio;

public class toolkit {
  private String data = "";

  public void setFormat(fileFormat format) {
  }

  public boolean loadData(String record) {
    for (String line : record.split("\n"))
      if (line.startsWith("@data:")) data = line.substring(6);
    return true;
  }

  public String renderToSvg() {
    StringBuilder body = new StringBuilder();
    int x = 20, octave = 4;
    char prev = ' ';
    for (char c : data.toCharArray()) {
      int step = "CDEFGAB".indexOf(c);
      if (c == '\'') octave = prev == '\'' ? octave + 1 : 4;
      if (c == ',') octave = prev == ',' ? octave - 1 : 3;
      if (step >= 0) {
        // Middle line B4 at y 60, five units a diatonic step.
        body.append(String.format("<ellipse cx=\"%d\" cy=\"%d\" rx=\"6\" ry=\"4\"/>", x += 20, 60 - 5 * (octave * 7 + step - 34)));
      } else if (c == '/' && prev != '/') {
        body.append(String.format("<line x1=\"%d\" y1=\"40\" x2=\"%1$d\" y2=\"80\" stroke=\"black\"/>", x += 20));
      }
      prev = c;
    }
    StringBuilder svg = new StringBuilder(String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"120\">", x + 20));
    for (int y = 40; y <= 80; y += 10)
      svg.append(String.format("<line x1=\"0\" y1=\"%d\" x2=\"%d\" y2=\"%1$d\" stroke=\"black\"/>", y, x + 20));
    return svg.append(body).append("</svg>").toString();
  }
}
