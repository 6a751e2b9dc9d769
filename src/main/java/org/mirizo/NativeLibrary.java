package org.mirizo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads a native library that is packaged as a resource inside the jar.
 */
public class NativeLibrary {
  public static void loadLibraryFromJar(String path) throws IOException {
    File file = File.createTempFile("lib", new File(path).getName());
    file.deleteOnExit();
    try (InputStream in = NativeLibrary.class.getResourceAsStream(path)) {
      if (in == null) throw new IOException("No resource " + path);
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    System.load(file.getAbsolutePath());
  }
}
