// Stands in for the subject parser ca.ubc.cs411.aejcc.parser.AEParser: a hand-written recogniser.
// Grammar (whitespace between tokens skipped):
//   REPLCmd := AE end
//   AE      := NUMBER | "{" ("+" | "-") AE AE "}"
//   NUMBER  := [0-9]+
package ca.ubc.cs411.aejcc.parser;

import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AEParser {
    private static final Pattern TOKEN = Pattern.compile("\\s+|(\\d+|[{}+-])");

    private final Reader in;
    private final List<String> toks = new ArrayList<>();
    private int pos;

    public AEParser(Reader in) {
        this.in = in;
    }

    public void REPLCmd() throws Exception {
        StringWriter w = new StringWriter();
        in.transferTo(w);
        tokenize(w.toString());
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

    private void tokenize(String s) throws Exception {
        Matcher m = TOKEN.matcher(s);
        for (int at = 0; at < s.length(); at = m.end()) {
            if (!m.region(at, s.length()).lookingAt())
                throw new Exception("bad character at " + at);
            if (m.group(1) != null)
                toks.add(m.group(1));
        }
    }

    private String next() throws Exception {
        if (pos == toks.size())
            throw new Exception("unexpected end");
        return toks.get(pos++);
    }

    private void expect(String t) throws Exception {
        if (!next().equals(t))
            throw new Exception("expected " + t);
    }

    private void end() throws Exception {
        if (pos != toks.size())
            throw new Exception("unexpected " + toks.get(pos));
    }
}
