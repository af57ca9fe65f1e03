// Stands in for the subject parser de.fzi.XPath.Parser.XPathParser: XPath() compiles the input as
// an XPath 1.0 expression with javax.xml.xpath; temp() and disable_tracing() are tracing controls
// and do nothing here.
package de.fzi.XPath.Parser;

import java.io.Reader;
import java.io.StringWriter;

import javax.xml.xpath.XPathFactory;

public class XPathParser {
    private final Reader in;

    public XPathParser(Reader in) {
        this.in = in;
    }

    public void temp() {
    }

    public void disable_tracing() {
    }

    public void XPath() throws Exception {
        StringWriter w = new StringWriter();
        in.transferTo(w);
        XPathFactory.newInstance().newXPath().compile(w.toString());
    }
}
