// Stands in for the subject parser parser.JSON: one strict JSON value and nothing after it, read
// by Jackson.
package parser;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Reader;

public class JSON {
    private final Reader in;

    public JSON(Reader in) {
        this.in = in;
    }

    public Object parse() throws Exception {
        return new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readValue(in, Object.class);
    }
}
