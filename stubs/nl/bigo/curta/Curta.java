// Stands in for the subject parser nl.bigo.curta.Curta (its parsing stages): a hand-written
// recogniser of statements. Grammar (whitespace between tokens skipped):
//   stage1_2  := statement+
//   statement := (IDENT "=")? expr ";"
//   expr      := term (("+" | "-") term)*
//   term      := power (("*" | "/" | "%") power)*
//   power     := primary ("^" power)?
//   primary   := NUMBER | "(" expr ")" | IDENT ("(" (expr ("," expr)*)? ")")?
//   IDENT     := [A-Za-z_][A-Za-z0-9_]*
//   NUMBER    := [0-9]+ ("." [0-9]+)?
package nl.bigo.curta;

import recogniser.Recogniser;

import java.util.regex.Pattern;

public class Curta extends Recogniser {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s+|(\\d+(?:\\.\\d+)?|[A-Za-z_]\\w*|[-+*/%^()=,;])");

    public void stage1_2(String s) throws Exception {
        tokenize(TOKEN, s);
        do {
            statement();
        } while (pos < toks.size());
    }

    private void statement() throws Exception {
        if (peek().matches("[A-Za-z_]\\w*") && pos + 1 < toks.size() && toks.get(pos + 1).equals("="))
            pos += 2;
        expr();
        expect(";");
    }

    private void expr() throws Exception {
        term();
        while (peek().equals("+") || peek().equals("-")) {
            pos++;
            term();
        }
    }

    private void term() throws Exception {
        power();
        while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
            pos++;
            power();
        }
    }

    private void power() throws Exception {
        primary();
        if (peek().equals("^")) {
            pos++;
            power();
        }
    }

    private void primary() throws Exception {
        String t = next();
        if (t.equals("(")) {
            expr();
            expect(")");
        } else if (t.matches("[A-Za-z_]\\w*")) {
            if (peek().equals("(")) {
                pos++;
                if (!peek().equals(")")) {
                    expr();
                    while (peek().equals(",")) {
                        pos++;
                        expr();
                    }
                }
                expect(")");
            }
        } else if (!Character.isDigit(t.charAt(0))) {
            throw new Exception("unexpected " + t);
        }
    }
}
