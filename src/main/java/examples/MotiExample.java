/*
 * Recognises a tiny expression language: two-digit numbers joined by '*' or '+', optionally ending
 * with a single lowercase letter, or that letter alone, signalling rejection by throwing.
 * parseExpr and parseOp call each other, pulling one token at a time from getNextToken, which
 * reads the static inputReader that main or TestOracle must set first.
 */
package examples;

import glade.util.OracleUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class MotiExample {
    static String input = "12 + 13 + c";
    static Reader inputReader;

    public static class TestOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            inputReader = new StringReader(query);
            try {
                parseExpr();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        inputReader = new StringReader(input);
        parseExpr();
    }


    //<Expr> ::= <Number> <Op> | <Id>
    //<Op> ::= <op> <Expr> | ε
    //入力数字が正しいもの出なければエラーを返す
    static void parseExpr() throws Exception {
        // Trace for "12 + 13 + c": NUMBER, then parseOp takes OP and recurses, NUMBER, OP, then ID
        // followed by EOF returns normally; an ID followed by anything else throws.
        int t = getNextToken();
        if (t == T_NUMBER) {
            parseOp();
        } else if (t == T_ID && getNextToken() == T_EOF) {
            return;
        } else {
            throw new Exception();
        }
    }

    static void parseOp() throws Exception {
        int t = getNextToken();
        if (t == T_OP) {
            parseExpr();
        } else if (t == T_EOF) {
            return;
        } else {
            throw new Exception();
        }
    }

    //'*' or '+' -> T_OP
    //a～z -> T_ID
    //二桁の数字 -> T_NUMBER
    //EOFを表すトークン -> T_EOF = 0; <- 終端文字
    private static int getNextToken() throws Exception {
        int res = read(inputReader);
        if (res == -1) {
            return T_EOF;
        }
        char c = (char) res;
        // '*' and '+' are adjacent characters, so this range matches exactly those two.
        if (c >= '*' && c <= '+') {
            return T_OP;
        } else if (c >= 'a' && c <= 'z') {
            return T_ID;
        } else if (c >= '0' && c <= '9') {
            // The second digit is read through read(), so spaces between digits are skipped and "1
            // 2" is one number; a lone digit followed by a non-digit or by end of input throws.
            char next_c = (char) read(inputReader);
            if (next_c >= '0' && next_c <= '9') {
                return T_NUMBER;
            }
        }
        throw new Exception();
    }

    static int read(Reader reader) throws IOException {
        int res = inputReader.read();
        // -1 cast to char is not a space, so end of input ends the loop.
        while ((char) res == ' ') {
            res = inputReader.read();
        }
        return res;
    }

    public static int T_ID = 1;
    public static int T_NUMBER = 2;
    public static int T_OP = 3;
    public static int T_EOF = 0;
}
