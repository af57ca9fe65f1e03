// Stands in for the subject parser ca.ubc.cs411.aejcc.parser.AEParser: a hand-written recogniser.
// Grammar (whitespace between tokens skipped):
//   REPLCmd := AE end
//   AE      := NUMBER | "{" ("+" | "-") AE AE "}"
//   NUMBER  := [0-9]+
package ca.ubc.cs411.aejcc.parser;

import recogniser.Recogniser;

import java.io.Reader;
import java.io.StringWriter;
import java.util.regex.Pattern;

public class AEParser extends Recogniser {
    private static final Pattern TOKEN = Pattern.compile("\\s+|(\\d+|[{}+-])");

    private final Reader in;

    public AEParser(Reader in) {
        this.in = in;
    }

    public void REPLCmd() throws Exception {
        StringWriter w = new StringWriter();
        in.transferTo(w);
        tokenize(TOKEN, w.toString());
        ae();
        end();
    }

    private void ae() throws Exception {
        String t = next();
        if (t.equals("{")) {
            String op = next();
            if (!op.equals("+") && !op.equals("-"))
                throw new Exception("expected + or - but got " + op);
            ae();
            ae();
            expect("}");
        } else if (!t.matches("\\d+")) {
            throw new Exception("unexpected " + t);
        }
    }
}
