// Stands in for the subject parser chemnum.ChemNumber: a hand-written recogniser of whole numbers
// written as numeral prefixes. Grammar (whitespace between prefixes skipped; the three parts are
// each optional but at least one is present; tried with backtracking, since e.g. "tetra" is also
// the start of "tetraconta"):
//   wholeNumber := [unit] [ten] [hundred] end
//   unit        := "hen" | "mono" | "di" | "do" | "tri" | "tetra" | "penta" | "hexa" | "hepta"
//                | "octa" | "nona"
//   ten         := "deca" | "cosa" | "icosa" | "triaconta" | "tetraconta" | "pentaconta"
//                | "hexaconta" | "heptaconta" | "octaconta" | "nonaconta"
//   hundred     := "hecta" | "dicta" | "tricta" | "tetracta" | "pentacta" | "hexacta" | "heptacta"
//                | "octacta" | "nonacta"
package chemnum;

import java.io.Reader;
import java.io.StringWriter;

public class ChemNumber {
    private static final String[][] PARTS = {
        {"hen", "mono", "di", "do", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona"},
        {"deca", "cosa", "icosa", "triaconta", "tetraconta", "pentaconta", "hexaconta", "heptaconta",
            "octaconta", "nonaconta"},
        {"hecta", "dicta", "tricta", "tetracta", "pentacta", "hexacta", "heptacta", "octacta", "nonacta"}
    };

    private final Reader in;

    public ChemNumber(Reader in) {
        this.in = in;
    }

    public void wholeNumber() throws Exception {
        StringWriter w = new StringWriter();
        in.transferTo(w);
        if (!match(w.toString(), 0, 0, false))
            throw new Exception("not a whole number: " + w);
    }

    // True when s from at on is the parts from index part on, then end; any tells whether a part
    // was already seen.
    private static boolean match(String s, int at, int part, boolean any) {
        while (at < s.length() && Character.isWhitespace(s.charAt(at)))
            at++;
        if (part == PARTS.length)
            return any && at == s.length();
        for (String p : PARTS[part]) {
            if (s.startsWith(p, at) && match(s, at + p.length(), part + 1, true))
                return true;
        }
        return match(s, at, part + 1, any);
    }
}
