// Stands in for the subject parser clojure.ClojureParser: every form up to the end of the input,
// read by Clojure's reader with *read-eval* bound to false.
package clojure;

import clojure.lang.LineNumberingPushbackReader;
import clojure.lang.LispReader;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.Reader;

public class ClojureParser {
    private final Reader in;

    public ClojureParser(Reader in) {
        this.in = in;
    }

    public void S() {
        LineNumberingPushbackReader r = new LineNumberingPushbackReader(in);
        Object eof = new Object();
        Var.pushThreadBindings(RT.map(RT.READEVAL, Boolean.FALSE));
        try {
            while (LispReader.read(r, false, eof, false) != eof) {
            }
        } finally {
            Var.popThreadBindings();
        }
    }
}
