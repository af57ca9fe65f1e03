// Stands in for the subject parser com.github.situx.compiler.parser.C1: a hand-written parser of
// a small C that returns the parse tree. Grammar (whitespace between tokens skipped):
//   program   := function+
//   function  := TYPE IDENT "(" (TYPE IDENT ("," TYPE IDENT)*)? ")" block
//   block     := "{" statement* "}"
//   statement := TYPE IDENT ("=" expr)? ";" | block
//              | "if" "(" expr ")" statement ("else" statement)?
//              | "while" "(" expr ")" statement | "return" expr? ";"
//              | IDENT "=" expr ";" | expr ";"
//   expr      := binary operators, loosest first: "||"; "&&"; "==" "!="; "<" ">" "<=" ">=";
//                "+" "-"; "*" "/" "%"; all left-associative, over unary
//   unary     := ("-" | "!") unary | primary
//   primary   := NUMBER | "(" expr ")" | IDENT ("(" (expr ("," expr)*)? ")")?
//   TYPE      := "int" | "char" | "float" | "double" | "void"
//   IDENT     := [A-Za-z_][A-Za-z0-9_]* but not a keyword
//   NUMBER    := [0-9]+ ("." [0-9]+)?
package com.github.situx.compiler.parser;

import recogniser.Recogniser;

import com.github.situx.compiler.treej.Node;

import java.io.Reader;
import java.io.StringWriter;
import java.util.List;
import java.util.regex.Pattern;

public class C1 extends Recogniser {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s+|(\\d+(?:\\.\\d+)?|[A-Za-z_]\\w*|==|!=|<=|>=|&&|\\|\\||[-+*/%<>!=(){},;])");
    private static final List<String> TYPES = List.of("int", "char", "float", "double", "void");
    private static final List<String> KEYWORDS = List.of("int", "char", "float", "double", "void",
            "if", "else", "while", "return");
    private static final List<List<String>> LEVELS = List.of(List.of("||"), List.of("&&"),
            List.of("==", "!="), List.of("<", ">", "<=", ">="), List.of("+", "-"), List.of("*", "/", "%"));

    private final Reader in;

    public C1(Reader in) {
        this.in = in;
    }

    public Node program() throws Exception {
        StringWriter w = new StringWriter();
        in.transferTo(w);
        tokenize(TOKEN, w.toString());
        Node n = new Node("program");
        do {
            n.children.add(function());
        } while (pos < toks.size());
        return n;
    }

    private Node function() throws Exception {
        Node n = new Node("function", type(), ident());
        Node params = new Node("params");
        expect("(");
        if (!peek().equals(")")) {
            params.children.add(new Node("param", type(), ident()));
            while (peek().equals(",")) {
                pos++;
                params.children.add(new Node("param", type(), ident()));
            }
        }
        expect(")");
        n.children.add(params);
        n.children.add(block());
        return n;
    }

    private Node block() throws Exception {
        expect("{");
        Node n = new Node("block");
        while (!peek().equals("}"))
            n.children.add(statement());
        pos++;
        return n;
    }

    private Node statement() throws Exception {
        String t = peek();
        Node n;
        if (TYPES.contains(t)) {
            n = new Node("decl", type(), ident());
            if (peek().equals("=")) {
                pos++;
                n.children.add(expr(0));
            }
        } else if (t.equals("{")) {
            return block();
        } else if (t.equals("if") || t.equals("while")) {
            pos++;
            expect("(");
            n = new Node(t, expr(0));
            expect(")");
            n.children.add(statement());
            if (t.equals("if") && peek().equals("else")) {
                pos++;
                n.children.add(statement());
            }
            return n;
        } else if (t.equals("return")) {
            pos++;
            n = new Node("return");
            if (!peek().equals(";"))
                n.children.add(expr(0));
        } else if (isIdent(t) && pos + 1 < toks.size() && toks.get(pos + 1).equals("=")) {
            n = new Node("=", ident());
            pos++;
            n.children.add(expr(0));
        } else {
            n = expr(0);
        }
        expect(";");
        return n;
    }

    private Node expr(int level) throws Exception {
        if (level == LEVELS.size())
            return unary();
        Node left = expr(level + 1);
        while (LEVELS.get(level).contains(peek()))
            left = new Node(next(), left, expr(level + 1));
        return left;
    }

    private Node unary() throws Exception {
        if (peek().equals("-") || peek().equals("!"))
            return new Node(next(), unary());
        String t = next();
        if (t.equals("(")) {
            Node n = expr(0);
            expect(")");
            return n;
        }
        if (Character.isDigit(t.charAt(0)))
            return new Node(t);
        if (!isIdent(t))
            throw new Exception("unexpected " + t);
        if (!peek().equals("("))
            return new Node(t);
        pos++;
        Node n = new Node("call", new Node(t));
        if (!peek().equals(")")) {
            n.children.add(expr(0));
            while (peek().equals(",")) {
                pos++;
                n.children.add(expr(0));
            }
        }
        expect(")");
        return n;
    }

    private Node type() throws Exception {
        String t = next();
        if (!TYPES.contains(t))
            throw new Exception("expected type but got " + t);
        return new Node(t);
    }

    private Node ident() throws Exception {
        String t = next();
        if (!isIdent(t))
            throw new Exception("expected identifier but got " + t);
        return new Node(t);
    }

    private static boolean isIdent(String t) {
        return t.matches("[A-Za-z_]\\w*") && !KEYWORDS.contains(t);
    }
}
