/*
 * A growable list of tokens with value equality and two string forms: token values for oracle
 * queries and token ids for select-mode grammars. Equality and the hash follow the list contents,
 * so a sequence changed after being used as a hash key is no longer found.
 */
package glade.grammar;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of tokens; two sequences are equal when their token lists are.
 */
public class TokenSeq {
    public List<Token> value;

    public TokenSeq() {
        this.value = new ArrayList<>();
    }

    /**
     * Keeps the given list itself, so later calls to add change that list too.
     */
    public TokenSeq(List<Token> value) {
        this.value = value;
    }

    public void add(Token token) {
        value.add(token);
    }

    public Token get(int i) {
        return value.get(i);
    }

    public int length() {
        return value.size();
    }

    public boolean isEmpty() {
        return value.isEmpty();
    }

    public boolean contains(Token token) {
        return value.contains(token);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TokenSeq && value.equals(((TokenSeq) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * The token values, each followed by a space, as TokenUtils.getTokenSeqValue gives them.
     */
    @Override
    public String toString() {
        // For tokens whose values are "a" and "b" this builds "a b ", with the trailing space.
        StringBuilder sb = new StringBuilder();
        for (Token t : value) {
            sb.append(t.getValue()).append(" ");
        }
        return sb.toString();
    }

    /**
     * The token ids, each followed by a space: the text that a select-mode grammar reads.
     */
    public String getStrForQuickCheck() {
        StringBuilder sb = new StringBuilder();
        for (Token t : value) {
            sb.append(t.id).append(" ");
        }
        return sb.toString();
    }
}
