/*
 * Parses expressions of single letters and single digits joined by '+', with nested parentheses,
 * printing a trace line per construct and throwing on error. parseTerm and parseOp recurse into
 * each other through the static token field, which holds the last token read so a caller can check
 * for ')' or end of input after the callee returns. The static inputReader must be set by main or
 * the constructor before parseExpr.
 */
package examples;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

//括弧を許した演算子文法パーサ
public class MotiExampleV4 {
    static Reader inputReader;
    static String input = "(1+1)";
    static int token = -1;

    public MotiExampleV4(String input) {
        inputReader = new StringReader(input);
    }

    public static void main(String[] args) throws Exception {
        inputReader = new StringReader(input);
        parseExpr();
    }

    static void start() throws Exception {
        parseExpr();
    }

    static void parseExpr() throws Exception {
        parseTerm();
        // Top-level input must end at EOF, so a stray ')' that stopped parseOp is rejected here.
        if (token != T_EOF)
            throw new Exception("error");
    }

    static void parseOp() throws Exception {
        token = getNextToken();
        if (token == T_EOF) {
            System.out.println("no error!!!");
        } else if (token == T_OP) {
            System.out.println("op");
            parseTerm();
        } else if (token != T_RP) {
            throw new Exception("error");
        }
    }

    static void parseTerm() throws Exception {
        token = getNextToken();
        if (token == T_ID) {
            System.out.println("term");
        } else if (token == T_NUMBER) {
            System.out.println("term");
        } else if (token == T_LP) {
            System.out.println("LP");
            parseTerm();
            // Trace for (1+1): LP, then 1; parseOp takes + and parses 1, and the next parseOp
            // stops at ')', leaving token RP for this check; the outer parseOp then reads EOF.
            if (token != T_RP) {
                throw new Exception("parentheses error");
            }
            System.out.println("RP");
        } else {
            throw new Exception("error");
        }
        parseOp();
    }

    private static int getNextToken() throws Exception {
        int res = read(inputReader);
        if (res == -1) {
            return T_EOF;
        }
        char c = (char) res;
        if (c >= 'a' && c <= 'z') {
            return T_ID;
        } else if (c >= '0' && c <= '9') {
            // Each digit is its own token, so "12" is two numbers in a row and parseOp rejects the
            // second.
            return T_NUMBER;
        } else if (c == '+') {
            return T_OP;
        } else if (c == '(') {
            return T_LP;
        } else if (c == ')') {
            return T_RP;
        }
        throw new Exception();
    }

    static int read(Reader reader) throws IOException {
        int res = inputReader.read();
        while ((char) res == ' ') {
            res = inputReader.read();
        }
        return res;
    }

    public static int T_ID = 1;
    public static int T_NUMBER = 2;
    public static int T_OP = 3;
    public static int T_LP = 4;
    public static int T_RP = 5;
    public static int T_EOF = 0;
}
