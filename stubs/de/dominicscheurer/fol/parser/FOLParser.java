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

import recogniser.Recogniser;

import java.util.regex.Pattern;

public class FOLParser extends Recogniser {
    private static final Pattern TOKEN = Pattern.compile("\\s+|([A-Za-z_]\\w*|<->|->|[.!&|(),])");

    public static void parse(String s) throws Exception {
        FOLParser p = new FOLParser();
        p.tokenize(TOKEN, s);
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
}
