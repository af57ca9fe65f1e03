// Not a stand-in itself: the token cursor that the hand-written recognisers in stubs/ share.
// tokenize splits the input by a pattern whose group 1 is a token (anything else matched, such as
// whitespace, is skipped); peek, next, expect and end walk the tokens.
package recogniser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Recogniser {
    protected final List<String> toks = new ArrayList<>();
    protected int pos;

    protected void tokenize(Pattern token, String s) throws Exception {
        Matcher m = token.matcher(s);
        for (int at = 0; at < s.length(); at = m.end()) {
            if (!m.region(at, s.length()).lookingAt())
                throw new Exception("bad character at " + at);
            if (m.group(1) != null)
                toks.add(m.group(1));
        }
    }

    protected String peek() {
        return pos < toks.size() ? toks.get(pos) : "";
    }

    protected String next() throws Exception {
        if (pos == toks.size())
            throw new Exception("unexpected end");
        return toks.get(pos++);
    }

    protected void expect(String t) throws Exception {
        if (!next().equals(t))
            throw new Exception("expected " + t);
    }

    protected void end() throws Exception {
        if (pos != toks.size())
            throw new Exception("unexpected " + peek());
    }
}
