// Stands in for the subject parser com.cloudability.bling.ast.BlingParser: a hand-written
// recogniser of filter expressions. Grammar (whitespace between tokens skipped):
//   parse      := or end
//   or         := and ("||" and)*
//   and        := not ("&&" not)*
//   not        := "!" not | "(" or ")" | comparison
//   comparison := IDENT ("==" | "!=" | "<" | ">" | "<=" | ">=") (NUMBER | STRING | IDENT)
//   IDENT      := [A-Za-z_][A-Za-z0-9_]*
//   NUMBER     := [0-9]+ ("." [0-9]+)?
//   STRING     := '"' [^"]* '"'
package com.cloudability.bling.ast;

import recogniser.Recogniser;

import java.io.Reader;
import java.io.StringWriter;
import java.util.List;
import java.util.regex.Pattern;

public class BlingParser extends Recogniser {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s+|(\\d+(?:\\.\\d+)?|\"[^\"]*\"|[A-Za-z_]\\w*|==|!=|<=|>=|&&|\\|\\||[<>!()])");
    private static final List<String> OPS = List.of("==", "!=", "<", ">", "<=", ">=");

    private final Reader in;

    public BlingParser(Reader in) {
        this.in = in;
    }

    public void parse() throws Exception {
        StringWriter w = new StringWriter();
        in.transferTo(w);
        tokenize(TOKEN, w.toString());
        or();
        end();
    }

    private void or() throws Exception {
        and();
        while (peek().equals("||")) {
            pos++;
            and();
        }
    }

    private void and() throws Exception {
        not();
        while (peek().equals("&&")) {
            pos++;
            not();
        }
    }

    private void not() throws Exception {
        if (peek().equals("!")) {
            pos++;
            not();
        } else if (peek().equals("(")) {
            pos++;
            or();
            expect(")");
        } else {
            comparison();
        }
    }

    private void comparison() throws Exception {
        String t = next();
        if (!t.matches("[A-Za-z_]\\w*"))
            throw new Exception("expected identifier but got " + t);
        t = next();
        if (!OPS.contains(t))
            throw new Exception("expected comparison but got " + t);
        t = next();
        if (!t.matches("[0-9\"A-Za-z_].*"))
            throw new Exception("expected value but got " + t);
    }
}
