// Stands in for the subject parser de.dominicscheurer.fol.parser.FOLParser: a hand-written
// recogniser of first-order formulas. Grammar (whitespace between tokens skipped):
//   parse := iff end
//   iff   := imp ("<->" imp)*
//   imp   := or ("->" imp)?
//   or    := and ("|" and)*
//   and   := unary ("&" unary)*
//   unary := "!" unary | ("forall" | "exists") IDENT "." iff | "(" iff ")" | term
//   term  := IDENT ("(" term ("," term)* ")")?      (a predicate or function applied to terms)
//   IDENT := [A-Za-z_][A-Za-z0-9_]* but not "forall" or "exists"
package de.dominicscheurer.fol.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FOLParser {
    private static final Pattern TOKEN = Pattern.compile("\\s+|([A-Za-z_]\\w*|<->|->|[.!&|(),])");

    private final List<String> toks = new ArrayList<>();
    private int pos;

    public static void parse(String s) throws Exception {
        FOLParser p = new FOLParser();
        p.tokenize(s);
        p.iff();
        p.end();
    }

    private void iff() throws Exception {
        imp();
        while (peek().equals("<->")) {
            pos++;
            imp();
        }
    }

    private void imp() throws Exception {
        or();
        if (peek().equals("->")) {
            pos++;
            imp();
        }
    }

    private void or() throws Exception {
        and();
        while (peek().equals("|")) {
            pos++;
            and();
        }
    }

    private void and() throws Exception {
        unary();
        while (peek().equals("&")) {
            pos++;
            unary();
        }
    }

    private void unary() throws Exception {
        String t = peek();
        if (t.equals("!")) {
            pos++;
            unary();
        } else if (t.equals("forall") || t.equals("exists")) {
            pos++;
            ident();
            expect(".");
            iff();
        } else if (t.equals("(")) {
            pos++;
            iff();
            expect(")");
        } else {
            term();
        }
    }

    private void term() throws Exception {
        ident();
        if (peek().equals("(")) {
            pos++;
            term();
            while (peek().equals(",")) {
                pos++;
                term();
            }
            expect(")");
        }
    }

    private void ident() throws Exception {
        String t = next();
        if (!t.matches("[A-Za-z_]\\w*") || t.equals("forall") || t.equals("exists"))
            throw new Exception("expected identifier but got " + t);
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
