// Stands in for the subject parser org.mwnorman.json.JSONParser: one strict JSON value and
// nothing after it, read by Jackson.
package org.mwnorman.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Reader;

public class JSONParser {
    private final Reader in;

    public JSONParser(Reader in) {
        this.in = in;
    }

    public Object parse() throws Exception {
        return new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readValue(in, Object.class);
    }
}
