/*
 * Defines the node types of a learned string grammar, the text each node was tested inside, and a
 * symmetric relation between nodes that may replace each other. Synthesis builds trees of these
 * nodes, each carrying a NodeData with its example and Context, and the fuzzers walk them through
 * getChildren and the typed child fields. Grammar bundles a root with its merges, and getAllNodes
 * flattens a tree so later passes can visit every node.
 */
package glade.grammar;

import glade.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Tree of grammar nodes whose examples are strings: the string twin of TokenGrammarUtils.
 */
public class GrammarUtils {
    /**
     * A root node together with the merges that let a sampler jump between interchangeable nodes;
     * both fields are public and can be replaced.
     */
    public static class Grammar {
        public Node node;
        public NodeMerges merges;

        public Grammar(Node node, NodeMerges merges)
        {
            this.node = node;
            this.merges = merges;
        }
    }

    /**
     * The text a node's example was checked inside: a candidate is accepted only when pre +
     * candidate + post passes, and also extraPre + candidate + extraPost when that pair differs.
     */
    public static class Context {
        public String pre;
        public String post;
        public String extraPre;
        public String extraPost;

        /**
         * The context of a whole example, where both pairs are equal, so useExtra is false.
         */
        public Context()
        {
            this.pre = "";
            this.post = "";
            this.extraPre = "";
            this.extraPost = "";
        }

        /**
         * Nests a child context inside parent: new prefixes go after the parent's and new suffixes
         * before the parent's, so the outer text stays outside. For parent pre "x", post "y" and
         * arguments pre "a", post "b", the result has pre "xa" and post "by".
         */
        public Context(Context parent, String pre, String post, String extraPre, String extraPost)
        {
            this.pre = parent.pre + pre;
            this.post = post + parent.post;
            this.extraPre = parent.extraPre + extraPre;
            this.extraPost = extraPost + parent.extraPost;
        }

        /**
         * True when either extra string differs from its plain twin; that is when a check makes a
         * second oracle query for each candidate.
         */
        public boolean useExtra()
        {
            return !pre.equals(extraPre) || !post.equals(extraPost);
        }
    } // Context

    public static class NodeData {
        /**
         * The root alternation built by GrammarSynthesis holds null here, which is why walkers
         * test for null before calling isEmpty.
         */
        public String example;
        public Context context;

        public NodeData(String example, Context context)
        {
            this.example = example;
            this.context = context;
        }
    }

    public interface Node {
        List<Node> getChildren();
        NodeData getData();
    }

    public static class ConstantNode implements Node {
        private NodeData data;

        public ConstantNode(NodeData data)
        {
            this.data = data;
        }

        /**
         * A fresh empty list on each call, so leaves end the pre-order walk.
         */
        public List<Node> getChildren()
        {
            return new ArrayList<>();
        }

        public NodeData getData()
        {
            return data;
        }
    }

    /**
     * A constant whose every position may take any character of its option set.
     */
    public static class MultiConstantNode implements Node {
        private NodeData data;
        /**
         * One set per character of the example, in order; each set holds the original character
         * plus every substitute that passed the oracle.
         */
        public List<Set<Character>> characterOptions;

        public MultiConstantNode(NodeData data, List<Set<Character>> characterOptions)
        {
            this.data = data;
            this.characterOptions = characterOptions;
        }

        public List<Node> getChildren()
        {
            return new ArrayList<>();
        }

        public NodeData getData()
        {
            return data;
        }
    }

    public static class MultiAlternationNode implements Node {
        private NodeData data;
        private List<Node> children = new ArrayList<>();

        /**
         * The children are copied in, and getChildren hands out another copy, so neither the
         * caller's list nor a returned list can change the node.
         */
        public MultiAlternationNode(NodeData data, List<Node> children)
        {
            this.data = data;
            this.children.addAll(children);
        }

        public List<Node> getChildren()
        {
            return new ArrayList<>(children);
        }

        public NodeData getData()
        {
            return data;
        }
    }

    public static class RepetitionNode implements Node {
        private NodeData data;
        /**
         * Sampled as start, then rep some number of times, then end; getChildren returns them in
         * that order.
         */
        public Node start, rep, end;

        public RepetitionNode(NodeData data, Node start, Node rep, Node end)
        {
            this.data = data;
            this.start = start;
            this.rep = rep;
            this.end = end;
        }

        public List<Node> getChildren()
        {
            List<Node> children = new ArrayList<Node>();
            children.add(start);
            children.add(rep);
            children.add(end);
            return children;
        }

        public NodeData getData()
        {
            return data;
        }
    } // RepetitionNode

    /**
     * start, exchange, end: the exchange part may be swapped for the whole node, as in "(" X ")".
     */
    public static class ExchangeNode implements Node {
        private NodeData data;
        /**
         * Children in text order: start, then exchange, then end. Synthesis also records the node
         * and its exchange child as a merge pair.
         */
        public Node start, exchange, end;

        public ExchangeNode(NodeData data, Node start, Node exchange, Node end)
        {
            this.data = data;
            this.start = start;
            this.exchange = exchange;
            this.end = end;
        }

        public List<Node> getChildren()
        {
            List<Node> children = new ArrayList<Node>();
            children.add(start);
            children.add(exchange);
            children.add(end);
            return children;
        }

        public NodeData getData()
        {
            return data;
        }
    } // ExchangeNode

    public static class JointNode implements Node {
        private NodeData data;
        private List<Node> children = new ArrayList<>();

        /**
         * Children whose example is the empty string are dropped, so a joint built only from empty
         * parts has no children.
         */
        public JointNode(NodeData data, List<Node> nodes)
        {
            for (Node node : nodes) {
                if (!node.getData().example.isEmpty()) {
                    children.add(node);
                }
            }
            this.data = data;
        }

        public List<Node> getChildren()
        {
            // Returns the internal list itself, unlike MultiAlternationNode, so changes made by a
            // caller reach the node.
            return children;
        }

        public NodeData getData()
        {
            return data;
        }
    } // JointNode

    public static class NodeMerges {
        private final Utils.MultivalueMap<Node, Node> merges = new Utils.MultivalueMap<>();

        /**
         * Records the pair both ways, so get(first) includes second and get(second) includes
         * first, which keeps the relation symmetric.
         */
        public void add(Node first, Node second)
        {
            merges.add(first, second);
            merges.add(second, first);
        }

        /**
         * Every stored pair of other goes through add, so both directions of each pair are
         * recorded again here.
         */
        public void addAll(NodeMerges other)
        {
            for (Node first : other.keySet()) {
                for (Node second : other.get(first)) {
                    add(first, second);
                }
            }
        }

        public Set<Node> get(Node node)
        {
            return merges.get(node);
        }

        public Set<Node> keySet()
        {
            return merges.keySet();
        }

        /**
         * Because add stores both directions, swapping the arguments gives the same answer for any
         * pair added through add.
         */
        public boolean contains(Node first, Node second)
        {
            return merges.get(first).contains(second);
        }
    }

    /**
     * Appends root before recursing into its children in getChildren order; the recursion is as
     * deep as the tree.
     */
    private static void getAllNodesHelper(Node root, List<Node> nodes)
    {
        nodes.add(root);
        for (Node child : root.getChildren()) {
            getAllNodesHelper(child, nodes);
        }
    }

    /**
     * Pre-order, so the root comes first.
     */
    public static List<Node> getAllNodes(Node root)
    {
        List<Node> nodes = new ArrayList<Node>();
        getAllNodesHelper(root, nodes);
        return nodes;
    }
} // GrammarUtils
