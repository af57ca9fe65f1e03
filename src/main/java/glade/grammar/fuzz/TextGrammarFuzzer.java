/*
 * Draws strings from a TextGrammar learned from token examples. sample restarts from the start
 * nonterminal for each string, and expand recurses through randomly chosen rules into one builder.
 * Rule types are told apart by number: 0 expands one content entry, 1 expands the first and last
 * entries around a repeated middle one, 2 expands every entry in order, and any other value
 * appends the token with id rule.tokenId.
 */
package glade.grammar.fuzz;

import glade.grammar.TextGrammar;
import glade.grammar.TextGrammar.NonTerminal;
import glade.grammar.TextGrammar.Rule;
import glade.util.TokenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Samples strings from a TextGrammar. The start nonterminal is always expanded; any other is
 * expanded by a random rule with probability pGeneralize, else (and always past maxDepth) gives
 * its default value.
 */
public class TextGrammarFuzzer {
    private final TextGrammar grammar;
    private final double pGeneralize;
    private final double pRepetition;
    private final int maxDepth;
    private final int maxRepetition;
    private final Random random = new Random();

    public TextGrammarFuzzer(TextGrammar grammar, double pGeneralize, double pRepetition, int maxDepth, int maxRepetition) {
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
        // Nonterminals with id -1 add nothing.
        if (nonTerminal.id == -1) {
            return;
        }
        boolean generalize = depth == 0 || (depth <= maxDepth && random.nextDouble() < pGeneralize);
        if (!generalize || nonTerminal.rules.isEmpty()) {
            sb.append(nonTerminal.getDefaultValue());
            return;
        }
        Rule rule = nonTerminal.rules.get(random.nextInt(nonTerminal.rules.size()));
        if (rule.type == 0) {
            // An alternation with no entries adds nothing, which avoids nextInt(0).
            if (!rule.content.isEmpty()) {
                expand(rule.content.get(random.nextInt(rule.content.size())), depth + 1, sb);
            }
        } else if (rule.type == 1) {
            expand(rule.content.get(0), depth + 1, sb);
            // Stops at the first draw that is not below pRepetition, or after maxRepetition
            // copies; with pRepetition 0 the middle entry never appears.
            for (int i = 0; i < maxRepetition && random.nextDouble() < pRepetition; i++) {
                expand(rule.content.get(1), depth + 1, sb);
            }
            expand(rule.content.get(2), depth + 1, sb);
        } else if (rule.type == 2) {
            for (NonTerminal child : rule.content) {
                expand(child, depth + 1, sb);
            }
        } else {
            // Each token adds its value and a space, the same form as TokenSeq.toString.
            sb.append(TokenUtils.idTokenMap.get(rule.tokenId).value()).append(" ");
        }
    }
}
