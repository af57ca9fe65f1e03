// Stands in for the subject parser html.parser.test_2: the JDK's XML parser on the input wrapped
// in one element, external entities off.
package html.parser;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class test_2 {
    private final Reader in;

    public test_2(Reader in) {
        this.in = in;
    }

    public void start() throws Exception {
        StringWriter w = new StringWriter();
        in.transferTo(w);
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        String doc = "<r>" + w + "</r>";
        f.newSAXParser().parse(new InputSource(new StringReader(doc)), new DefaultHandler());
    }
}
