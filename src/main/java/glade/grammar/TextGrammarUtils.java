/*
 * Groups all nodes reachable from the root into nonterminals and hands them to TextGrammar, whose
 * constructor generates the rules. findEquivalentNode walks the nodes in getAllNodes order and
 * numbers the groups from 0. Every node with an empty example goes into a single id -1
 * nonterminal, which is appended last. groupNodes pulls a node's unprocessed equivalent merge
 * partners into its group and marks them processed, so they are not grouped again.
 */
package glade.grammar;

import glade.util.MergeNodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TextGrammarUtils {

    public static TextGrammar generateGrammarFromNode(TokenGrammarUtils.MultiAlternationNode root){

        ArrayList<TextGrammar.NonTerminal> nonTerminals = findEquivalentNode(root);
        TextGrammar textGrammar = new TextGrammar(nonTerminals);
        return textGrammar;
    }

    private static ArrayList<TextGrammar.NonTerminal> findEquivalentNode(TokenGrammarUtils.MultiAlternationNode root) {
        ArrayList<TextGrammar.NonTerminal> nonTerminals = new ArrayList<>();
        TextGrammar.NonTerminal emptyNonTerminal = new TextGrammar.NonTerminal(-1);
        int id = 0;
        List<TokenGrammarUtils.Node> nodes = TokenGrammarUtils.getAllNodes(root);
        HashSet<TokenGrammarUtils.Node> processedNodes = new HashSet<>();
        for (TokenGrammarUtils.Node node : nodes) {
            if (processedNodes.contains(node)) {
                continue;
            }
            processedNodes.add(node);
            // A null example counts as non-empty here, so such a node gets its own group.
            if (node.getData().example != null && node.getData().example.isEmpty()) {
                emptyNonTerminal.addEquivalentNode(node);
                continue;
            }
            TextGrammar.NonTerminal nonTerminal = groupNodes(node, id, processedNodes);
            nonTerminals.add(nonTerminal);
            id++;
        }
        nonTerminals.add(emptyNonTerminal);
        return nonTerminals;
    }

    private static TextGrammar.NonTerminal groupNodes(TokenGrammarUtils.Node node, int id, HashSet<TokenGrammarUtils.Node> processedNodes) {
        TextGrammar.NonTerminal nonTerminal = new TextGrammar.NonTerminal(id, node);
        for (TokenGrammarUtils.Node mergeNode : MergeNodeUtils.getMergeSet(node)) {
            if (processedNodes.contains(mergeNode)) {
                continue;
            }
            // Non-equivalent partners are not grouped here. They stay in the nonterminal's
            // extraMergeSet, set by its constructor.
            if (MergeNodeUtils.isEquivalentNode(node, mergeNode)) {
                processedNodes.add(mergeNode);
                nonTerminal.addEquivalentNode(mergeNode);
            }
        }
        return nonTerminal;
    }

}
