/*
 * Rewrites a token tree so that each multi-token constant becomes one node per token, while
 * alternations and repetitions are rebuilt around transformed children. Each per-token node gets a
 * Context holding the tokens before and after it within the constant, so a later per-token step
 * can test it in place. Nodes of any other type are returned as they are.
 */
package glade.grammar.enhanceSynthesize;

import glade.grammar.TokenGrammarUtils.ConstantNode;
import glade.grammar.TokenGrammarUtils.Context;
import glade.grammar.TokenGrammarUtils.JointNode;
import glade.grammar.TokenGrammarUtils.MultiAlternationNode;
import glade.grammar.TokenGrammarUtils.Node;
import glade.grammar.TokenGrammarUtils.NodeData;
import glade.grammar.TokenGrammarUtils.RepetitionNode;
import glade.grammar.TokenGrammarUtils.TokenNode;
import glade.grammar.TokenSeq;
import glade.util.OracleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The same tree with every constant turned into token nodes: a TokenNode for one token, else a
 * JointNode of one TokenNode a token (none for an empty constant).
 */
public class TransformerParserTree {

    public static Node getTransform(Node node, OracleUtils.DiscriminativeOracle oracle) {
        NodeData data = node.getData();
        if (node instanceof ConstantNode) {
            TokenSeq example = data.example;
            // A single token keeps the constant's own data.
            if (example.length() == 1) {
                return new TokenNode(data);
            }
            List<Node> tokens = new ArrayList<>();
            for (int i = 0; i < example.length(); i++) {
                // For tokens [a, b, c] at i = 1, pre is [a], post is [c], and the token node's
                // example is [b].
                TokenSeq pre = FirstSynthesis.sub(example, 0, i), post = FirstSynthesis.sub(example, i + 1, example.length());
                tokens.add(new TokenNode(new NodeData(FirstSynthesis.sub(example, i, i + 1), new Context(data.context, pre, post, pre, post))));
            }
            // The joint keeps the constant's data, and JointNode drops parts with empty examples,
            // so an empty constant yields a joint with no children.
            return new JointNode(data, tokens);
        } else if (node instanceof MultiAlternationNode) {
            List<Node> children = new ArrayList<>();
            for (Node child : node.getChildren()) {
                children.add(getTransform(child, oracle));
            }
            return new MultiAlternationNode(data, children);
        } else if (node instanceof RepetitionNode) {
            RepetitionNode repNode = (RepetitionNode) node;
            // Rebuilt from the same data and transformed parts, so the input tree is left
            // unchanged.
            return new RepetitionNode(data, getTransform(repNode.start, oracle), getTransform(repNode.rep, oracle), getTransform(repNode.end, oracle));
        }
        return node;
    }
}
