/*
 * Turns example strings or token sequences into grammars by asking a membership oracle which edits
 * of each example are still accepted. For strings, getRoots builds one tree per example through
 * getNode, getAlternation and getConstant, which call each other and narrow the Context at each
 * step; getMergesMultiple then pairs interchangeable repetition bodies, and all roots go under one
 * alternation. The token entry points chain FirstSynthesis, optionally TransformerParserTree,
 * SecondSynthesis and TokenGeneralize, and the exchange entry point flattens its tree into
 * nonterminals with findEquivalentNode.
 */
package glade.grammar.synthesize;

import glade.grammar.CharTextGrammar;
import glade.grammar.GrammarUtils;
import glade.grammar.GrammarUtils.ConstantNode;
import glade.grammar.GrammarUtils.Context;
import glade.grammar.GrammarUtils.ExchangeNode;
import glade.grammar.GrammarUtils.MultiAlternationNode;
import glade.grammar.GrammarUtils.MultiConstantNode;
import glade.grammar.GrammarUtils.Node;
import glade.grammar.GrammarUtils.NodeData;
import glade.grammar.GrammarUtils.NodeMerges;
import glade.grammar.GrammarUtils.RepetitionNode;
import glade.grammar.TextGrammar;
import glade.grammar.TextGrammarUtils;
import glade.grammar.TokenGeneralize;
import glade.grammar.TokenGrammarUtils;
import glade.grammar.TokenSeq;
import glade.grammar.enhanceSynthesize.FirstSynthesis;
import glade.grammar.enhanceSynthesize.SecondSynthesis;
import glade.grammar.enhanceSynthesize.TransformerParserTree;
import glade.util.MergeNodeUtils;
import glade.util.OracleUtils;
import glade.util.Utils;
import glade.util.refineMergeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Learns string grammars from examples (repetitions and alternations, characters, merges) and
 * joins the token synthesis steps into the grammars that TestBench prints and samples.
 */
public class GrammarSynthesis {

    /**
     * Exchange is off here, so every merge comes from getMergesMultiple. The root alternation gets
     * a null example, which samplers do not treat as empty.
     */
    public static GrammarUtils.Grammar getGrammarMultiple(List<String> examples, OracleUtils.DiscriminativeOracle oracle) {
        NodeMerges merges = new NodeMerges();
        List<Node> roots = getRoots(examples, oracle, false, merges);
        merges.addAll(getMergesMultiple(roots, oracle));
        return new GrammarUtils.Grammar(new MultiAlternationNode(new NodeData(null, new Context()), roots), merges);
    }

    /**
     * With the exchange step on; the nonterminals are grouped the way TextGrammarUtils groups
     * token nodes.
     */
    public static CharTextGrammar getGrammarFromExchange1(List<String> examples, OracleUtils.DiscriminativeOracle oracle) {
        // merges first gathers the exchange merges made while the trees are built, then gains the
        // repetition-body merges, and refineMerge sees both before the nonterminals are formed.
        NodeMerges merges = new NodeMerges();
        List<Node> roots = getRoots(examples, oracle, true, merges);
        merges.addAll(getMergesMultiple(roots, oracle));
        MultiAlternationNode root = new MultiAlternationNode(new NodeData(null, new Context()), roots);
        refineMergeUtils.refineMerge(root, merges);
        return new CharTextGrammar(findEquivalentNode(root));
    }

    public static TokenGrammarUtils.Grammar getGrammarMultipleWithToken(List<TokenSeq> examples, OracleUtils.DiscriminativeOracle oracle) {
        List<TokenGrammarUtils.Node> roots = new ArrayList<>();
        for (TokenSeq example : examples) {
            roots.add(FirstSynthesis.getNode(example, oracle));
        }
        TokenGrammarUtils.MultiAlternationNode root = new TokenGrammarUtils.MultiAlternationNode(new TokenGrammarUtils.NodeData(null, new TokenGrammarUtils.Context()), roots);
        // Merges are found before generalizeToken runs over the roots, and the root alternation
        // was built over the same node objects.
        TokenGrammarUtils.NodeMerges merges = SecondSynthesis.getMergesMultiple(roots, oracle);
        TokenGeneralize.generalizeToken(roots, oracle);
        return new TokenGrammarUtils.Grammar(root, merges);
    }

    public static TextGrammar getGrammarWithEnhanceSynthesis0(List<TokenSeq> examples, OracleUtils.DiscriminativeOracle oracle) {
        List<TokenGrammarUtils.Node> roots = new ArrayList<>();
        for (TokenSeq example : examples) {
            // Each tree has its constants split into token nodes before any merges are sought.
            roots.add(TransformerParserTree.getTransform(FirstSynthesis.getNode(example, oracle), oracle));
        }
        TokenGrammarUtils.MultiAlternationNode root = new TokenGrammarUtils.MultiAlternationNode(new TokenGrammarUtils.NodeData(null, new TokenGrammarUtils.Context()), roots);
        TokenGrammarUtils.NodeMerges merges = SecondSynthesis.getMergesMultiple(roots, oracle);
        // The instance is not kept, so only what its constructor does with root and merges
        // matters; it runs before token generalization and grammar generation.
        new MergeNodeUtils(root, merges);
        TokenGeneralize.generalizeToken(roots, oracle);
        return TextGrammarUtils.generateGrammarFromNode(root);
    }

    /**
     * Each example starts unstarred in an empty context, and the one merges object gathers the
     * exchange merges of all the examples.
     */
    private static List<Node> getRoots(List<String> examples, OracleUtils.DiscriminativeOracle oracle, boolean exchange, NodeMerges merges) {
        List<Node> roots = new ArrayList<>();
        for (String example : examples) {
            roots.add(getNode(example, new Context(), false, oracle, exchange, merges));
        }
        return roots;
    }

    /**
     * Every candidate, put between pre and post (and between the extras when they differ), is
     * accepted. While tokens are generalized, TokenGeneralize checks the candidates instead.
     */
    private static boolean check(OracleUtils.DiscriminativeOracle oracle, Context context, String... candidates) {
        // A static flag reroutes every check in this class, so the same builders ask different
        // questions while it is set.
        if (TokenGeneralize.tokenGeneralize) {
            return TokenGeneralize.getCheck(oracle, context, Arrays.asList(candidates));
        }
        for (String candidate : candidates) {
            // For context pre "(", post ")" and candidate "a", this asks about "(a)".
            if (!oracle.query(context.pre + candidate + context.post)) {
                return false;
            }
            if (context.useExtra() && !oracle.query(context.extraPre + candidate + context.extraPost)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The tree of example: an exchange (exchange grammars only), else the first repetition that
     * passes, else a constant.
     */
    private static Node getNode(String example, Context context, boolean isStarred, OracleUtils.DiscriminativeOracle oracle, boolean exchange, NodeMerges merges) {
        int length = example.length();
        // An empty string becomes a constant at once, skipping both searches and the per-character
        // loop.
        if (length == 0) {
            return new ConstantNode(new NodeData(example, context));
        }
        // Runs only when exchange is on. i starts at 1 and j stays above i and below length, so
        // pre, mid and post are all non-empty and the example needs at least three characters.
        for (int i = 1; exchange && i < length - 1; i++) {
            for (int j = length - 1; j > i; j--) {
                String pre = example.substring(0, i), mid = example.substring(i, j), post = example.substring(j);
                // For "(x)" with pre "(", mid "x" and post ")", this asks about "((x))", the
                // example nested inside itself, and about "x" alone in its place.
                if (check(oracle, context, pre + example + post, mid)) {
                    // start and end only get per-character options, while mid is searched again;
                    // each part's context holds the other two parts around it.
                    Node start = getConstant(pre, new Context(context, "", mid + post, "", mid + post), oracle);
                    Node inner = getNode(mid, new Context(context, pre, post, pre, post), false, oracle, exchange, merges);
                    Node end = getConstant(post, new Context(context, pre + mid, "", pre + mid, ""), oracle);
                    Node node = new ExchangeNode(new NodeData(example, context), start, inner, end);
                    // The whole node and its middle are recorded as interchangeable, so a walker
                    // can replace one with the other and nest the form.
                    merges.add(node, inner);
                    return node;
                }
            }
        }
        // As in FirstSynthesis, the leftmost start and then the longest span come first; for "ab",
        // "ab" is tried before "a" and "b".
        for (int i = 0; i < length; i++) {
            for (int j = length; j > i; j--) {
                // A starred call comes from getAlternation on a repetition body; taking all of it
                // again would reach getAlternation with the same string and context and recurse
                // without end.
                if (isStarred && i == 0 && j == length) {
                    continue;
                }
                String pre = example.substring(0, i), rep = example.substring(i, j), post = example.substring(j);
                // A span repeats when both dropping it and doubling it keep the text accepted; for
                // "ab" with rep "b", this asks about "a" and "abb".
                if (check(oracle, context, pre + post, pre + rep + rep + post)) {
                    Node start = getNode(pre, new Context(context, "", rep + post, "", rep + post), false, oracle, exchange, merges);
                    // The body is tested in its place and, through the extra pair, right after one
                    // copy of itself, so each alternative must also be able to follow a repeat.
                    Node repNode = getAlternation(rep, new Context(context, pre, post, pre + rep, post), oracle, exchange, merges);
                    Node end = getNode(post, new Context(context, pre + rep, "", pre + rep, ""), false, oracle, exchange, merges);
                    return new RepetitionNode(new NodeData(example, context), start, repNode, end);
                }
            }
        }
        return getConstant(example, context, oracle);
    }

    /**
     * A repetition body: alternatives when both halves of some split pass on their own.
     */
    private static Node getAlternation(String example, Context context, OracleUtils.DiscriminativeOracle oracle, boolean exchange, NodeMerges merges) {
        // Split points from 1 to length - 1 leave both halves non-empty, so one-character bodies
        // are never split.
        for (int i = 1; i < example.length(); i++) {
            String first = example.substring(0, i), second = example.substring(i);
            if (check(oracle, context, first, second)) {
                List<Node> children = new ArrayList<>();
                for (Node node : Arrays.asList(getAlternation(first, context, oracle, exchange, merges), getAlternation(second, context, oracle, exchange, merges))) {
                    // Nested alternations are flattened, so "abc" splitting into "a", "b" and "c"
                    // yields one node with three children.
                    children.addAll(node instanceof MultiAlternationNode ? node.getChildren() : Arrays.asList(node));
                }
                return new MultiAlternationNode(new NodeData(example, context), children);
            }
        }
        return getNode(example, context, true, oracle, exchange, merges);
    }

    /**
     * Characters: a constant whose positions accept other printable characters becomes a
     * MultiConstantNode.
     */
    private static Node getConstant(String example, Context context, OracleUtils.DiscriminativeOracle oracle) {
        List<Set<Character>> characterOptions = new ArrayList<>();
        boolean generalized = false;
        for (int i = 0; i < example.length(); i++) {
            Set<Character> options = new HashSet<>();
            options.add(example.charAt(i));
            // Tries every printable ASCII character from space to tilde at each position, so a
            // constant of n characters costs up to 94n checks, twice as many oracle queries when
            // the context uses extras.
            for (char c = 32; c <= 126; c++) {
                if (c != example.charAt(i) && check(oracle, context, Utils.replace(example, c, i))) {
                    options.add(c);
                }
            }
            // One position with a passing substitute is enough to make the whole constant a
            // MultiConstantNode; otherwise the collected sets are dropped.
            generalized |= options.size() > 1;
            characterOptions.add(options);
        }
        NodeData data = new NodeData(example, context);
        return generalized ? new MultiConstantNode(data, characterOptions) : new ConstantNode(data);
    }

    /**
     * Merges every two repetition bodies whose examples pass in each other's context.
     */
    private static NodeMerges getMergesMultiple(List<Node> roots, OracleUtils.DiscriminativeOracle oracle) {
        // The same pairing as SecondSynthesis, but over string trees and through this class's
        // check, so the token flag applies here too.
        List<Node> reps = new ArrayList<>();
        for (Node root : roots) {
            for (Node node : GrammarUtils.getAllNodes(root)) {
                if (node instanceof RepetitionNode && !((RepetitionNode) node).rep.getData().example.isEmpty()) {
                    reps.add(((RepetitionNode) node).rep);
                }
            }
        }
        NodeMerges merges = new NodeMerges();
        for (int i = 0; i < reps.size(); i++) {
            for (int j = i + 1; j < reps.size(); j++) {
                Node first = reps.get(i), second = reps.get(j);
                // Both directions must pass: each body's example in the other's context.
                if (check(oracle, first.getData().context, second.getData().example)
                        && check(oracle, second.getData().context, first.getData().example)) {
                    merges.add(first, second);
                }
            }
        }
        return merges;
    }

    /**
     * Ids follow getAllNodes order; empty nodes go into one id -1 nonterminal, appended last.
     */
    private static ArrayList<CharTextGrammar.NonTerminal> findEquivalentNode(Node root) {
        ArrayList<CharTextGrammar.NonTerminal> nonTerminals = new ArrayList<>();
        CharTextGrammar.NonTerminal emptyNonTerminal = new CharTextGrammar.NonTerminal(-1);
        Set<Node> processedNodes = new HashSet<>();
        for (Node node : GrammarUtils.getAllNodes(root)) {
            // Set.add returns false for a node already seen, whether it appeared earlier in the
            // walk or was folded into an earlier nonterminal as an equivalent merge partner.
            if (!processedNodes.add(node)) {
                continue;
            }
            // The null-example root is not treated as empty and gets its own nonterminal; every
            // empty node joins the single id -1 nonterminal.
            if (node.getData().example != null && node.getData().example.isEmpty()) {
                emptyNonTerminal.addEquivalentNode(node);
                continue;
            }
            // Ids come from the list size, so they run 0, 1, 2 and so on without gaps, while the
            // empty nonterminal, appended last, keeps -1.
            CharTextGrammar.NonTerminal nonTerminal = new CharTextGrammar.NonTerminal(nonTerminals.size(), node);
            for (Node mergeNode : refineMergeUtils.getMergeSet(node)) {
                // Only merge partners not yet placed and judged equivalent by refineMergeUtils are
                // folded in; the others get their own nonterminal when the walk reaches them.
                if (!processedNodes.contains(mergeNode) && refineMergeUtils.isEquivalentNode(node, mergeNode)) {
                    processedNodes.add(mergeNode);
                    nonTerminal.addEquivalentNode(mergeNode);
                }
            }
            nonTerminals.add(nonTerminal);
        }
        nonTerminals.add(emptyNonTerminal);
        return nonTerminals;
    }
}
