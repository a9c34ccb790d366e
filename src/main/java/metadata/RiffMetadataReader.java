/*
 * Parses RIFF metadata from a stream into a fresh RiffDirectory. RiffParser walks the stream
 * through an InputStreamSource and passes what it finds to a TagHandler that fills the directory.
 */
package metadata;

import com.drew.imaging.riff.RiffProcessingException;

import handlers.TagHandler;

import java.io.IOException;
import java.io.InputStream;

import riff.RiffParser;

import common.InputStreamSource;

import tags.RiffDirectory;

public class RiffMetadataReader {

  public static RiffDirectory readMetadata(InputStream inputStream) throws IOException, RiffProcessingException {
    final RiffDirectory directory = new RiffDirectory();
    // IOException and RiffProcessingException propagate to the caller, and the stream is neither
    // closed nor rewound here.
    new RiffParser().process(new InputStreamSource(inputStream), new TagHandler(directory));
    return directory;
  }
}
