// Stands in for the subject parser DTD.DTDParser: the JDK's XML parser on
// "<!DOCTYPE r [" input "]><r/>", external entities off. The constructor keeps the reader in a
// static field because callers then call the static dtd().
package DTD;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class DTDParser {
    private static Reader in;

    public DTDParser(Reader reader) {
        in = reader;
    }

    public static void dtd() throws Exception {
        StringWriter w = new StringWriter();
        in.transferTo(w);
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        String doc = "<!DOCTYPE r [" + w + "]><r/>";
        f.newSAXParser().parse(new InputSource(new StringReader(doc)), new DefaultHandler());
    }
}
