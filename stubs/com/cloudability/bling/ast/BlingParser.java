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

import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlingParser {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s+|(\\d+(?:\\.\\d+)?|\"[^\"]*\"|[A-Za-z_]\\w*|==|!=|<=|>=|&&|\\|\\||[<>!()])");
    private static final List<String> OPS = List.of("==", "!=", "<", ">", "<=", ">=");

    private final Reader in;
    private final List<String> toks = new ArrayList<>();
    private int pos;

    public BlingParser(Reader in) {
        this.in = in;
    }

    public void parse() throws Exception {
        StringWriter w = new StringWriter();
        in.transferTo(w);
        tokenize(w.toString());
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
