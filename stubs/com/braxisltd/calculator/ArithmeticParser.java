// Stands in for the subject parser com.braxisltd.calculator.ArithmeticParser: a hand-written
// recogniser. Grammar (whitespace between tokens skipped):
//   parse  := expr end
//   expr   := term (("+" | "-") term)*
//   term   := factor (("*" | "/") factor)*
//   factor := "-" factor | "(" expr ")" | NUMBER
//   NUMBER := [0-9]+ ("." [0-9]+)?
package com.braxisltd.calculator;

import recogniser.Recogniser;

import java.io.Reader;
import java.io.StringWriter;
import java.util.regex.Pattern;

public class ArithmeticParser extends Recogniser {
    private static final Pattern TOKEN = Pattern.compile("\\s+|(\\d+(?:\\.\\d+)?|[-+*/()])");

    private final Reader in;

    public ArithmeticParser(Reader in) {
        this.in = in;
    }

    public void parse() throws Exception {
        StringWriter w = new StringWriter();
        in.transferTo(w);
        tokenize(TOKEN, w.toString());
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
}
