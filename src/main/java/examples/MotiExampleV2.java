/*
 * Recognises a small XML-like language: a sequence of items, each an uppercase word, a digit, ':'
 * or ';', or a single-lowercase-letter tag wrapping one item and closed by the same tag written
 * again, as in <a>X<a>. MotiParser walks the input string with a position cursor, and its
 * recursive-descent methods share two pieces of state with the tokenizer: the push flag, which
 * tells getNextToken whether a lowercase letter opens or closes a tag, and a stack of open tag
 * letters. Any failure is signalled by throwing, which TestOracle turns into false.
 */
package examples;

import glade.util.OracleUtils;

import java.util.Stack;

//XMLパーサ
public class MotiExampleV2 {
    static String input = "<x>:<a@";

    public static class TestOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            MotiParser parser = new MotiParser(query);
            try {
                parser.parser();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        MotiParser parser = new MotiParser(input);
        parser.parser();
    }

    //S → <xml> S
    //| ε
    //<xml> → A～Z の並び
    //| 0～9
    //| : ;
    //| <TAG> <xml> <TAG>
    //<TAG> → < a～z >

    public static class MotiParser {
        public MotiParser(String input) {
            this.input = input;
            pos = 0;
        }

        private int pos;
        private String input;
        private Stack<Character> elements = new Stack<>();
        private boolean push = true;

        public void parser() throws Exception {
            parserS();
        }

        private void parserS() throws Exception {
            // The token is read here to detect end of input and then handed on, which is why
            // parseXml(int) takes a token instead of reading one.
            int token = getNextToken();
            if (token == T_EOF) {
                return;
            }
            parseXml(token);
            parserS();
        }

        private void parseXml(int t) throws Exception {
            if (t == T_EOF) {
                return;
            } else if (t == T_ID || t == T_Num || t == T_Sym) {
                return;
            } else if (t == T_L) {
                // push must be true before parseTag reads the letter, because getNextToken decides
                // from it whether to push the letter onto the stack.
                push = true;
                parseTag();
                // Exactly one item sits between the tags, so <a>X1<a> throws when the closing
                // parseTag meets 1; nested tags recurse through this call.
                parseXml();
                parseTag();
            } else {
                throw new Exception();
            }
        }

        private void parseXml() throws Exception {
            int t = getNextToken();
            if (t == T_EOF) {
                return;
            } else if (t == T_ID || t == T_Num || t == T_Sym) {
                return;
            } else if (t == T_L) {
                push = true;
                parseTag();
                parseXml();
                parseTag();
            } else {
                throw new Exception();
            }
        }

        private void parseTag() throws Exception {
            int t = getNextToken();
            // Opening form is the letter then '>'; clearing push makes the next lowercase letter a
            // closing one.
            if (push && t == T_T && getNextToken() == T_R) {
                push = false;
                return;
            } else if (!push && t == T_L && getNextToken() == T_T && getNextToken() == T_R) {
                return;
            } else {
                throw new Exception();
            }
        }

        //小文字のタグ名は開きタグでスタックに積み、閉じタグで一致を確認する
        //EOFを表すトークン -> T_EOF = 0; <- 終端文字
        private int getNextToken() throws Exception {
            int res = readSkipBlank();
            if (res == -1) {
                return T_EOF;
            }
            char c = (char) res;
            if (c == '<') {
                return T_L;
            } else if (c == '>') {
                return T_R;
            } else if (c >= ':' && c <= ';') {
                return T_Sym;
            } else if (c >= '0' && c <= '9') {
                return T_Num;
            } else if (c >= 'A' && c <= 'Z') {
                char next_c = (char) read();
                while (next_c >= 'A' && next_c <= 'Z') {
                    next_c = (char) read();
                }
                // The loop read one character past the uppercase run, so it is pushed back; at end
                // of input read still advanced pos, so unread restores it and the next read
                // returns -1 again.
                unread();
                return T_ID;
            } else if (c >= 'a' && c <= 'z') {
                if (push) {
                    elements.push(c);
                    return T_T;
                } else {
                    // With no open tag the stack is empty and pop throws EmptyStackException,
                    // which also rejects the input; a mismatched letter falls through to the throw
                    // below.
                    if (c == elements.pop()) {
                        return T_T;
                    }
                }
            }
            throw new Exception();
        }

        /**
         * Read the next character of input.
         */
        public int read() {
            // pos advances even past the end, so every read can be undone by unread to restore the
            // exact position.
            pos++;
            if (pos - 1 >= input.length()) {
                return -1;
            }
            return input.charAt(pos - 1);
        }

        /**
         * Unread the last character read.
         */
        public void unread() {
            pos--;
        }

        public int readSkipBlank() {
            int c = read();
            while (c == ' ')
                c = read();
            return c;
        }
    }

    public static final int T_ID = 1;
    public static final int T_T = 2;
    public static final int T_Num = 3;
    public static final int T_Sym = 4;
    public static final int T_L = 5;
    public static final int T_R = 6;
    public static final int T_EOF = 0;
}
