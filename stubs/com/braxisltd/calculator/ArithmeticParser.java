// Stands in for the subject parser com.braxisltd.calculator.ArithmeticParser: a hand-written
// recogniser. Grammar (whitespace between tokens skipped):
//   parse  := expr end
//   expr   := term (("+" | "-") term)*
//   term   := factor (("*" | "/") factor)*
//   factor := "-" factor | "(" expr ")" | NUMBER
//   NUMBER := [0-9]+ ("." [0-9]+)?
package com.braxisltd.calculator;

import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArithmeticParser {
    private static final Pattern TOKEN = Pattern.compile("\\s+|(\\d+(?:\\.\\d+)?|[-+*/()])");

    private final Reader in;
    private final List<String> toks = new ArrayList<>();
    private int pos;

    public ArithmeticParser(Reader in) {
        this.in = in;
    }

    public void parse() throws Exception {
        StringWriter w = new StringWriter();
        in.transferTo(w);
        tokenize(w.toString());
        expr();
        end();
    }

    private void expr() throws Exception {
        term();
        while (peek().equals("+") || peek().equals("-")) {
            pos++;
            term();
        }
    }

    private void term() throws Exception {
        factor();
        while (peek().equals("*") || peek().equals("/")) {
            pos++;
            factor();
        }
    }

    private void factor() throws Exception {
        String t = next();
        if (t.equals("-")) {
            factor();
        } else if (t.equals("(")) {
            expr();
            expect(")");
        } else if (!Character.isDigit(t.charAt(0))) {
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

    private String peek() {
        return pos < toks.size() ? toks.get(pos) : "";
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
            throw new Exception("unexpected " + peek());
    }
}
