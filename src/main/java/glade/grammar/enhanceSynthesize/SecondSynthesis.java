/*
 * Finds pairs of repetition bodies, across all token trees, that can stand in for each other. It
 * gathers every non-empty body through getAllNodes, then for each unordered pair asks the oracle
 * whether each body's example is accepted in the other's context, and passing pairs become
 * symmetric merges. The number of checks grows with the square of the number of bodies.
 */
package glade.grammar.enhanceSynthesize;

import glade.grammar.TokenGrammarUtils;
import glade.grammar.TokenGrammarUtils.Node;
import glade.grammar.TokenGrammarUtils.NodeMerges;
import glade.grammar.TokenGrammarUtils.RepetitionNode;
import glade.util.OracleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges every two repetition bodies whose examples pass in each other's context.
 */
public class SecondSynthesis {

    public static NodeMerges getMergesMultiple(List<Node> roots, OracleUtils.DiscriminativeOracle oracle) {
        List<Node> reps = new ArrayList<>();
        for (Node root : roots) {
            for (Node node : TokenGrammarUtils.getAllNodes(root)) {
                // Empty bodies are skipped, so they take part in no merge.
                if (node instanceof RepetitionNode && !((RepetitionNode) node).rep.getData().example.isEmpty()) {
                    reps.add(((RepetitionNode) node).rep);
                }
            }
        }
        NodeMerges merges = new NodeMerges();
        for (int i = 0; i < reps.size(); i++) {
            // j starts past i, so each pair is tested once and no body is paired with itself;
            // NodeMerges.add stores both directions.
            for (int j = i + 1; j < reps.size(); j++) {
                Node first = reps.get(i), second = reps.get(j);
                if (FirstSynthesis.check(oracle, first.getData().context, second.getData().example)
                        && FirstSynthesis.check(oracle, second.getData().context, first.getData().example)) {
                    merges.add(first, second);
                }
            }
        }
        return merges;
    }
}
