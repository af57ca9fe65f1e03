/*
 * Generates strings from a token grammar such as the one
 * GrammarSynthesis.getGrammarMultipleWithToken returns. The walk follows GrammarFuzzer: an
 * optional jump to a merge partner bounded by boxSize, then constants emit their tokens,
 * alternations pick one child, and repetitions emit start, k copies of the body and end. It shares
 * GrammarFuzzer's repetition draw and uniform choice, so the probability arrays mean the same in
 * both fuzzers.
 */
package glade.grammar.fuzz;

import glade.grammar.Token;
import glade.grammar.TokenGrammarUtils.ConstantNode;
import glade.grammar.TokenGrammarUtils.Grammar;
import glade.grammar.TokenGrammarUtils.MultiAlternationNode;
import glade.grammar.TokenGrammarUtils.Node;
import glade.grammar.TokenGrammarUtils.RepetitionNode;
import glade.grammar.TokenSeq;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Samples strings from a token grammar (TokenGrammarUtils): the walk of GrammarFuzzer, where each
 * token gives Token.value() and a space.
 */
public class TokenGrammarFuzzer {
    /**
     * pRepetition[k] is the probability of k repetitions; pRecursion the probability of jumping to
     * a merge partner; boxSize the most jumps in one sample.
     */
    public static class SampleParameters {
        private final double[] pRepetition;
        private final double pRecursion;
        private final int boxSize;

        public SampleParameters(double[] pRepetition, double pRecursion, int boxSize) {
            this.pRepetition = pRepetition;
            this.pRecursion = pRecursion;
            this.boxSize = boxSize;
        }
    }

    /**
     * Endless samples of grammar.node.
     */
    public static class GrammarSampler implements Iterable<String> {
        private final Grammar grammar;
        private final SampleParameters params;
        private final Random random;

        public GrammarSampler(Grammar grammar, SampleParameters params, Random random) {
            this.grammar = grammar;
            this.params = params;
            this.random = random;
        }

        public Iterator<String> iterator() {
            return new Iterator<String>() {
                public boolean hasNext() {
                    return true;
                }

                public String next() {
                    StringBuilder sb = new StringBuilder();
                    // A fresh builder and jump counter on each call, so samples depend on each
                    // other only through the shared Random.
                    sampleHelper(grammar.node, grammar, params, random, new int[]{0}, sb);
                    return sb.toString();
                }
            };
        }
    }

    /**
     * jumps[0] counts the merge jumps taken so far in this sample.
     */
    private static void sampleHelper(Node node, Grammar grammar, SampleParameters params, Random random, int[] jumps, StringBuilder sb) {
        TokenSeq example = node.getData().example;
        // An empty token sequence adds nothing; the synthesized root has a null example and still
        // goes on to its children.
        if (example != null && example.isEmpty()) {
            return;
        }
        Set<Node> partners = grammar.merges.get(node);
        // The cap is per sample, counted through the one-element array shared by the whole walk.
        if (!partners.isEmpty() && jumps[0] < params.boxSize && random.nextDouble() < params.pRecursion) {
            jumps[0]++;
            sampleHelper(GrammarFuzzer.randomElement(partners, random), grammar, params, random, jumps, sb);
            return;
        }
        if (node instanceof ConstantNode) {
            // Tokens whose values are "x" and "y" yield "x y ", with the trailing space.
            for (Token token : example.value) {
                sb.append(token.value()).append(" ");
            }
        } else if (node instanceof MultiAlternationNode) {
            List<Node> children = node.getChildren();
            if (!children.isEmpty()) {
                sampleHelper(GrammarFuzzer.randomElement(children, random), grammar, params, random, jumps, sb);
            }
        } else if (node instanceof RepetitionNode) {
            RepetitionNode repNode = (RepetitionNode) node;
            sampleHelper(repNode.start, grammar, params, random, jumps, sb);
            // An empty pRepetition table gives -1, so the body is emitted no times.
            int k = GrammarFuzzer.sampleRepetitions(params.pRepetition, random);
            for (int i = 0; i < k; i++) {
                sampleHelper(repNode.rep, grammar, params, random, jumps, sb);
            }
            sampleHelper(repNode.end, grammar, params, random, jumps, sb);
        } else {
            // Any node class other than the three above raises this exception.
            throw new RuntimeException("Unknown node type: " + node.getClass());
        }
    }
}
