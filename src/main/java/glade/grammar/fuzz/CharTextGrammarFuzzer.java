/*
 * Draws strings from a nonterminal grammar such as the one
 * GrammarSynthesis.getGrammarFromExchange1 returns. sample starts each string at the start
 * nonterminal, and expand recurses through the rules, appending to one shared builder. Rule types
 * are told apart by number: 0 expands one random content entry, 1 expands the first entry, the
 * middle one repeatedly and then the last, 2 expands every entry in order, 3 appends a constant's
 * example, and any other value fills a multi-constant position by position.
 */
package glade.grammar.fuzz;

import glade.grammar.CharTextGrammar;
import glade.grammar.CharTextGrammar.NonTerminal;
import glade.grammar.CharTextGrammar.Rule;
import glade.grammar.GrammarUtils.MultiConstantNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Samples strings from a CharTextGrammar, as TextGrammarFuzzer does; a constant gives its example
 * and a constant list a random option at each position.
 */
public class CharTextGrammarFuzzer {
    private final CharTextGrammar grammar;
    private final double pGeneralize;
    private final double pRepetition;
    private final int maxDepth;
    private final int maxRepetition;
    private final Random random = new Random();

    public CharTextGrammarFuzzer(CharTextGrammar grammar, double pGeneralize, double pRepetition, int maxDepth, int maxRepetition) {
        this.grammar = grammar;
        this.pGeneralize = pGeneralize;
        this.pRepetition = pRepetition;
        this.maxDepth = maxDepth;
        this.maxRepetition = maxRepetition;
    }

    /**
     * n strings from the start nonterminal.
     */
    public List<String> sample(int n) {
        List<String> samples = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            StringBuilder sb = new StringBuilder();
            expand(grammar.getStartRule(), 0, sb);
            samples.add(sb.toString());
        }
        return samples;
    }

    private void expand(NonTerminal nonTerminal, int depth, StringBuilder sb) {
        // findEquivalentNode gives id -1 to the nonterminal that gathers empty nodes, so it adds
        // nothing.
        if (nonTerminal.id == -1) {
            return;
        }
        // Depth 0 always expands. Up to maxDepth a nonterminal expands with probability
        // pGeneralize. Deeper nonterminals always fall back to their default value, which ends the
        // recursion.
        boolean generalize = depth == 0 || (depth <= maxDepth && random.nextDouble() < pGeneralize);
        if (!generalize || nonTerminal.rules.isEmpty()) {
            sb.append(nonTerminal.getDefaultValue());
            return;
        }
        Rule rule = nonTerminal.rules.get(random.nextInt(nonTerminal.rules.size()));
        if (rule.type == 0) {
            if (!rule.content.isEmpty()) {
                expand(rule.content.get(random.nextInt(rule.content.size())), depth + 1, sb);
            }
        } else if (rule.type == 1) {
            expand(rule.content.get(0), depth + 1, sb);
            // Each extra copy needs a fresh draw below pRepetition, so with pRepetition 0.5 there
            // are no copies half the time, one copy a quarter of the time, and never more than
            // maxRepetition.
            for (int i = 0; i < maxRepetition && random.nextDouble() < pRepetition; i++) {
                expand(rule.content.get(1), depth + 1, sb);
            }
            expand(rule.content.get(2), depth + 1, sb);
        } else if (rule.type == 2) {
            for (NonTerminal child : rule.content) {
                expand(child, depth + 1, sb);
            }
        } else if (rule.type == 3) {
            sb.append(rule.constant.getData().example);
        } else {
            // Each position gets a uniformly chosen option from its set, whatever the example held
            // there.
            for (Set<Character> options : ((MultiConstantNode) rule.constant).characterOptions) {
                sb.append(GrammarFuzzer.randomElement(options, random));
            }
        }
    }
}
