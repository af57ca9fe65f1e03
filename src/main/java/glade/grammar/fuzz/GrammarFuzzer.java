/*
 * Generates strings from a string grammar by walking its tree from the root. At each node the walk
 * may first jump to a merge partner, up to boxSize jumps per sample; otherwise it expands the node
 * by its type and appends to one builder. SampleParameters fixes the probabilities, GrammarSampler
 * wraps the walk in an endless iterator over a shared Random, and TokenGrammarFuzzer reuses
 * sampleRepetitions and randomElement.
 */
package glade.grammar.fuzz;

import glade.grammar.GrammarUtils.ConstantNode;
import glade.grammar.GrammarUtils.Grammar;
import glade.grammar.GrammarUtils.MultiAlternationNode;
import glade.grammar.GrammarUtils.MultiConstantNode;
import glade.grammar.GrammarUtils.Node;
import glade.grammar.GrammarUtils.RepetitionNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Samples strings from a string grammar (GrammarUtils) by a random walk over its nodes.
 */
public class GrammarFuzzer {
    /**
     * pRepetition[k] is the probability of k repetitions; pRecursion the probability of jumping to
     * a merge partner; pAllCharacters the probability of a random option at a multi-constant
     * position; boxSize the most jumps in one sample.
     */
    public static class SampleParameters {
        /**
         * Indexed by repetition count and read as a running sum by sampleRepetitions.
         */
        private final double[] pRepetition;
        private final double pRecursion;
        private final double pAllCharacters;
        private final int boxSize;

        public SampleParameters(double[] pRepetition, double pRecursion, double pAllCharacters, int boxSize) {
            this.pRepetition = pRepetition;
            this.pRecursion = pRecursion;
            this.pAllCharacters = pAllCharacters;
            this.boxSize = boxSize;
        }
    }

    /**
     * The result of one walk.
     */
    public static class Sample {
        private final String example;

        public Sample(String example) {
            this.example = example;
        }

        public String getExample() {
            return example;
        }
    }

    /**
     * Endless samples of grammar.node.
     */
    public static class GrammarSampler implements Iterable<String> {
        private final Grammar grammar;
        private final SampleParameters params;
        /**
         * Shared by every iterator of this sampler, so a seeded Random gives a repeatable sequence
         * of samples.
         */
        private final Random random;

        public GrammarSampler(Grammar grammar, SampleParameters params, Random random) {
            this.grammar = grammar;
            this.params = params;
            this.random = random;
        }

        public Iterator<String> iterator() {
            return new Iterator<String>() {
                public boolean hasNext() {
                    // Always true, so callers must decide for themselves when to stop taking
                    // samples.
                    return true;
                }

                public String next() {
                    return sample(grammar.node, grammar, params, random).getExample();
                }
            };
        }
    }

    public static Sample sample(Node node, Grammar grammar, SampleParameters params, Random random) {
        StringBuilder sb = new StringBuilder();
        // The jump counter starts at zero for each sample and sits in a one-element array, so
        // every recursive call updates the same count.
        sampleHelper(node, grammar, params, random, new int[]{0}, sb);
        return new Sample(sb.toString());
    }

    /**
     * jumps[0] counts the merge jumps taken so far in this sample.
     */
    private static void sampleHelper(Node node, Grammar grammar, SampleParameters params, Random random, int[] jumps, StringBuilder sb) {
        String example = node.getData().example;
        // Empty examples produce nothing and take no jump; a null example, as on the synthesized
        // root, goes on.
        if (example != null && example.isEmpty()) {
            return;
        }
        Set<Node> partners = grammar.merges.get(node);
        // The jump is decided before the node type is looked at, so a merged node may be replaced
        // by a partner, which may jump again until boxSize is reached; this cap bounds the walk
        // through cycles of merges.
        if (!partners.isEmpty() && jumps[0] < params.boxSize && random.nextDouble() < params.pRecursion) {
            jumps[0]++;
            sampleHelper(randomElement(partners, random), grammar, params, random, jumps, sb);
            return;
        }
        if (node instanceof ConstantNode) {
            sb.append(example);
        } else if (node instanceof MultiConstantNode) {
            List<Set<Character>> options = ((MultiConstantNode) node).characterOptions;
            // Each position draws on its own with probability pAllCharacters, and the draw may
            // return the original character, since the set contains it.
            for (int i = 0; i < example.length(); i++) {
                if (random.nextDouble() < params.pAllCharacters) {
                    sb.append(randomElement(options.get(i), random));
                } else {
                    sb.append(example.charAt(i));
                }
            }
        } else if (node instanceof MultiAlternationNode) {
            List<Node> children = node.getChildren();
            if (!children.isEmpty()) {
                sampleHelper(randomElement(children, random), grammar, params, random, jumps, sb);
            }
        } else if (node instanceof RepetitionNode) {
            RepetitionNode repNode = (RepetitionNode) node;
            sampleHelper(repNode.start, grammar, params, random, jumps, sb);
            // Start and end appear once and the body appears k times; k = 0 leaves only start and
            // end.
            int k = sampleRepetitions(params.pRepetition, random);
            for (int i = 0; i < k; i++) {
                sampleHelper(repNode.rep, grammar, params, random, jumps, sb);
            }
            sampleHelper(repNode.end, grammar, params, random, jumps, sb);
        } else {
            // Any node class other than the four above, ExchangeNode included, raises this
            // exception.
            throw new RuntimeException("Unknown node type: " + node.getClass());
        }
    }

    /**
     * k with probability pRepetition[k]; the last k if the entries sum to less than one.
     */
    static int sampleRepetitions(double[] pRepetition, Random random) {
        // For pRepetition {0.5, 0.3, 0.2} and r = 0.6, the running sum is 0.5 and then 0.8, so k =
        // 1. An empty array returns -1, which the loops in the callers treat as zero copies.
        double r = random.nextDouble();
        double sum = 0.0;
        for (int k = 0; k < pRepetition.length; k++) {
            sum += pRepetition[k];
            if (r < sum) {
                return k;
            }
        }
        return pRepetition.length - 1;
    }

    static <T> T randomElement(Collection<T> items, Random random) {
        // Copies the items into a list so one can be picked by index; an empty collection would
        // make nextInt throw, so callers check isEmpty first.
        List<T> list = new ArrayList<>(items);
        return list.get(random.nextInt(list.size()));
    }
}
