// Stands in for the subject parser jsonparser.JSONParser: one strict JSON value and nothing after
// it, read by Jackson.
package jsonparser;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Reader;

public class JSONParser {
    public static Object parse(Reader in) throws Exception {
        return new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readValue(in, Object.class);
    }
}
