/*
 * Answers every external entity lookup from a StAX parser with an empty stream, so any referenced
 * entity expands to no content.
 */
package xmlsecurity;

import java.io.ByteArrayInputStream;

import javax.xml.stream.XMLResolver;

/**
 * This class prevents external entities from being resolved.
 */
public final class NoOpXmlResolver implements XMLResolver {
    @Override
    public Object resolveEntity(String publicID, String systemID, String baseURI, String namespace) {
        return new ByteArrayInputStream(new byte[0]);
    }
}
