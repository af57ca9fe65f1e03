/*
 * Builds the token tree of one example by trying every span as a repetition body and splitting
 * each accepted body into alternatives. getNode and getAlternation call each other, and each new
 * Context records the tokens around the span, so check can query the oracle with the whole
 * sequence rebuilt. check and sub are package-visible so that SecondSynthesis and
 * TransformerParserTree can reuse them.
 */
package glade.grammar.enhanceSynthesize;

import glade.grammar.TokenGrammarUtils.ConstantNode;
import glade.grammar.TokenGrammarUtils.Context;
import glade.grammar.TokenGrammarUtils.MultiAlternationNode;
import glade.grammar.TokenGrammarUtils.Node;
import glade.grammar.TokenGrammarUtils.NodeData;
import glade.grammar.TokenGrammarUtils.RepetitionNode;
import glade.grammar.TokenSeq;
import glade.util.OracleUtils;
import glade.util.TokenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tree of a token sequence: repetitions and alternations, found with the oracle.
 */
public class FirstSynthesis {

    public static Node getNode(TokenSeq example, OracleUtils.DiscriminativeOracle oracle) {
        // Starts unstarred with an empty context, so the whole example may itself become a
        // repetition body.
        return getNode(example, new Context(), false, oracle);
    }

    /**
     * Every candidate, put between pre and post (and between the extras when they differ), is
     * accepted.
     */
    static boolean check(OracleUtils.DiscriminativeOracle oracle, Context context, TokenSeq... candidates) {
        for (TokenSeq candidate : candidates) {
            if (!oracle.query(TokenUtils.getTokenSeqValue(TokenUtils.joinTokenSeqs(context.pre, candidate, context.post)))) {
                return false;
            }
            if (context.useExtra() && !oracle.query(TokenUtils.getTokenSeqValue(TokenUtils.joinTokenSeqs(context.extraPre, candidate, context.extraPost)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the sublist into a new list, so the result shares no storage with seq.
     */
    static TokenSeq sub(TokenSeq seq, int start, int end) {
        return new TokenSeq(new ArrayList<>(seq.value.subList(start, end)));
    }

    /**
     * i runs from the left and j from the end down, so for tokens [a, b] the spans tried are [a,
     * b], then [a], then [b]. A span passes when dropping it and doubling it both give accepted
     * sequences.
     */
    private static Node getNode(TokenSeq example, Context context, boolean isStarred, OracleUtils.DiscriminativeOracle oracle) {
        int length = example.length();
        for (int i = 0; i < length; i++) {
            for (int j = length; j > i; j--) {
                // A starred call already works on a repetition body; taking all of it again would
                // reach getAlternation with the same tokens and context and recurse without end.
                if (isStarred && i == 0 && j == length) {
                    continue;
                }
                TokenSeq pre = sub(example, 0, i), rep = sub(example, i, j), post = sub(example, j, length);
                if (check(oracle, context, TokenUtils.joinTokenSeqs(pre, post), TokenUtils.joinTokenSeqs(pre, rep, rep, post))) {
                    TokenSeq repPost = TokenUtils.joinTokenSeqs(rep, post), preRep = TokenUtils.joinTokenSeqs(pre, rep);
                    // Start is checked with the body and the rest after it. The body is checked in
                    // its place and, through the extra pair, right after one copy of itself. End
                    // is checked after one copy of the body.
                    Node start = getNode(pre, new Context(context, new TokenSeq(), repPost, new TokenSeq(), repPost), false, oracle);
                    Node repNode = getAlternation(rep, new Context(context, pre, post, preRep, post), oracle);
                    Node end = getNode(post, new Context(context, preRep, new TokenSeq(), preRep, new TokenSeq()), false, oracle);
                    return new RepetitionNode(new NodeData(example, context), start, repNode, end);
                }
            }
        }
        // No span passed, which includes an empty example, so the tokens stay one constant.
        return new ConstantNode(new NodeData(example, context));
    }

    private static Node getAlternation(TokenSeq example, Context context, OracleUtils.DiscriminativeOracle oracle) {
        // Split points from 1 to length - 1 leave both halves non-empty, so a one-token body is
        // never split.
        for (int i = 1; i < example.length(); i++) {
            TokenSeq first = sub(example, 0, i), second = sub(example, i, example.length());
            if (check(oracle, context, first, second)) {
                List<Node> children = new ArrayList<>();
                for (Node node : Arrays.asList(getAlternation(first, context, oracle), getAlternation(second, context, oracle))) {
                    // Nested alternations are flattened, so the result has only one level of
                    // alternatives.
                    children.addAll(node instanceof MultiAlternationNode ? node.getChildren() : Arrays.asList(node));
                }
                return new MultiAlternationNode(new NodeData(example, context), children);
            }
        }
        // No split passed; the body may still contain a smaller repetition, but never itself.
        return getNode(example, context, true, oracle);
    }
}
