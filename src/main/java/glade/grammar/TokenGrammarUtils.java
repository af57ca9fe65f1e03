/*
 * Defines the token-level grammar tree: node variants for single tokens, constant runs,
 * alternations, repetitions and joints. Each node carries NodeData with an example token sequence
 * and the Context around it. A Grammar pairs the root node with NodeMerges, a symmetric record of
 * nodes to be treated as one, which TokenGrammarPrinter feeds into its union-find. getAllNodes and
 * getDescendants flatten a subtree in pre-order through getChildren, so each variant's child order
 * decides the order of the listing.
 */
package glade.grammar;

import glade.util.TokenUtils;
import glade.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TokenGrammarUtils {
    /**
     * Root node together with the merge pairs found among its nodes.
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
     * Token sequences to the left (pre) and right (post) of a node's example, plus an extraPre and
     * extraPost pair kept alongside them.
     */
    public static class Context {
        public TokenSeq pre;
        public TokenSeq post;
        public TokenSeq extraPre;
        public TokenSeq extraPost;

        public Context()
        {
            this.pre = new TokenSeq();
            this.post = new TokenSeq();
            this.extraPre = new TokenSeq();
            this.extraPost = new TokenSeq();
        }

        public Context(Context parent, TokenSeq pre, TokenSeq post, TokenSeq extraPre, TokenSeq extraPost)
        {
            this.pre = TokenUtils.joinTokenSeqs(parent.pre, pre);
            this.post = TokenUtils.joinTokenSeqs(post, parent.post);
            this.extraPre = TokenUtils.joinTokenSeqs(parent.extraPre, extraPre);
            this.extraPost = TokenUtils.joinTokenSeqs(extraPost, parent.extraPost);
        }

        public boolean useExtra()
        {
            return !pre.equals(extraPre) || !post.equals(extraPost);
        }
    } // Context

    /**
     * The example a node covers, together with its context.
     */
    public static class NodeData {
        public TokenSeq example;
        public Context context;

        public NodeData(TokenSeq example, Context context)
        {
            this.example = example;
            this.context = context;
        }

    }

    /**
     * Leaf variants return empty child lists, so tree walks stop at them.
     */
    public interface Node {
        List<Node> getChildren();
        NodeData getData();
    }

    /**
     * Leaf for a single token. Its example must hold at least one token, because the constructor
     * reads get(0).
     */
    public static class TokenNode implements Node{
        private NodeData data;
        public int id;

        public TokenNode(NodeData data){
            this.data = data;
            this.id = data.example.get(0).id;
        }

        public List<Node> getChildren(){
            // A fresh empty list on each call.
            return new ArrayList<>();
        }

        public NodeData getData(){
            return data;
        }
    }

    /**
     * Leaf for a fixed run of tokens, kept as its example.
     */
    public static class ConstantNode implements Node{
        private NodeData data;

        public ConstantNode(NodeData data){
            this.data = data;
        }

        public List<Node> getChildren(){
            return new ArrayList<>();
        }

        public NodeData getData(){
            return data;
        }

        public TokenSeq toTokenSeq()
        {
            // Returns the stored example itself, not a copy.
            return this.data.example;
        }
    }

    /**
     * Binary choice whose children are listed as first, then second.
     */
    public static class AlternationNode implements Node {
        private NodeData data;
        public Node first, second;

        public AlternationNode(NodeData data, Node first, Node second)
        {
            this.data = data;
            this.first = first;
            this.second = second;
        }

        public List<Node> getChildren()
        {
            List<Node> children = new ArrayList<Node>();
            children.add(first);
            children.add(second);
            return children;
        }

        public NodeData getData()
        {
            return data;
        }
    } // AlternationNode

    /**
     * Choice among any number of children. The list is copied on construction and again by
     * getChildren, so callers cannot change the node's own list.
     */
    public static class MultiAlternationNode implements Node {
        private NodeData data;
        private List<Node> children = new ArrayList<>();

        public MultiAlternationNode(NodeData data, List<Node> children){
            this.data = data;
            this.children.addAll(children);
        }

        public List<Node> getChildren()
        {
            List<Node> newChildren = new ArrayList<>();
            newChildren.addAll(children);
            return newChildren;
        }

        public NodeData getData()
        {
            return data;
        }
    }

    /**
     * Children are listed as start, rep, end; TokenGrammarPrinter renders rep with a trailing
     * star.
     */
    public static class RepetitionNode implements Node {
        private NodeData data;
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
     * Same shape as RepetitionNode, with ambiguousRep in the middle slot.
     */
    public static class AmbiguousRepetitionNode implements Node {
        private NodeData data;
        public Node start, ambiguousRep, end;

        public AmbiguousRepetitionNode(NodeData data, Node start, Node ambiguousRep, Node end)
        {
            this.data = data;
            this.start = start;
            this.ambiguousRep = ambiguousRep;
            this.end = end;
        }

        public List<Node> getChildren()
        {
            List<Node> children = new ArrayList<Node>();
            children.add(start);
            children.add(ambiguousRep);
            children.add(end);
            return children;
        }

        public NodeData getData()
        {
            return data;
        }
    } // AmbiguousRepetitionNode

    // 只保留示例非空的子节点
    public static class JointNode  implements Node {
        private NodeData data;
        private List<Node> children = new ArrayList<>();

        public JointNode(NodeData data, List<Node> nodes)
        {
            for (Node node : nodes )
            {
                if (!node.getData().example.isEmpty()){
                    children.add(node);
                }
            }
            this.data = data;
        }

        public List<Node> getChildren()
        {
            // Returns the node's own list, so a caller's edits reach the node, unlike
            // MultiAlternationNode.
            return children;
        }

        public NodeData getData()
        {
            return data;
        }
    } // JointNode

    /**
     * Symmetric relation: add stores each pair under both nodes, so get on either node includes
     * the other.
     */
    public static class NodeMerges {
        private final Utils.MultivalueMap<Node,Node> merges = new Utils.MultivalueMap<>();

        public void add(Node first, Node second)
        {
            merges.add(first, second);
            merges.add(second, first);
        }

        public void addAll(NodeMerges other)
        {
            // Each pair of other is visited from both of its keys and added through add, which
            // records both directions again.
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

        public boolean contains(Node first, Node second)
        {
            return merges.get(first).contains(second);
        }

        public void remove(Node first, Node second)
        {
            // Drops the pair in both directions.
            merges.get(first).remove(second);
            merges.get(second).remove(first);
        }

    }

    private static void getAllNodesHelper(Node root, List<Node> nodes)
    {
        // Pre-order: a node comes before its children, and children follow getChildren order; a
        // node reachable by two paths is listed once per path.
        nodes.add(root);
        for (Node child : root.getChildren()) {
            getAllNodesHelper(child, nodes);
        }
    }

    public static List<Node> getAllNodes(Node root)
    {
        List<Node> nodes = new ArrayList<Node>();
        getAllNodesHelper(root, nodes);
        return nodes;
    }

    private static void getDescendantsHelper(Node node, List<Node> descendants)
    {
        descendants.add(node);
        for (Node child : node.getChildren()) {
            getDescendantsHelper(child, descendants);
        }
    }

    public static List<Node> getDescendants(Node node)
    {
        // Same walk as getAllNodes, starting from any node and including that node.
        List<Node> descendants = new ArrayList<Node>();
        getDescendantsHelper(node, descendants);
        return descendants;
    }
} // TokenGrammarUtils
