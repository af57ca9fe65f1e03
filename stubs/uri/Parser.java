// Stands in for the subject parser uri.Parser: java.net.URI on the input with whitespace removed.
package uri;

import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;

public class Parser {
    private final Reader in;

    public Parser(Reader in) {
        this.in = in;
    }

    public URI translationUnit() throws Exception {
        StringWriter w = new StringWriter();
        in.transferTo(w);
        return new URI(w.toString().replaceAll("\\s", ""));
    }
}
