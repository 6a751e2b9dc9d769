// Stand-in for the engraving library's Java binding: only the format NativeInterfaces uses.
package org.mirizo.verovio;

public enum fileFormat { PAE }
