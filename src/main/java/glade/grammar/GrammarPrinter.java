/*
 * Turns a learned grammar tree into text rules written to a file. The constructor collects the
 * nodes and gives each group joined by the grammar's merges one id, using a union-find over
 * parents. It inverts that into id-to-node groups, then keeps merging groups whose rendered
 * productions match until none do. print then writes one rule per id, taken from the union of
 * printHelper output over the group's nodes, followed by one rule per character-option set.
 * printHelper names children as r plus their group id, so nodeIds must be current when it runs.
 */
package glade.grammar;

import static glade.grammar.GrammarUtils.getAllNodes;
import static glade.util.IOUtils.appendLineToFile;
import static glade.util.IOUtils.appendStrToFile;

import glade.grammar.GrammarUtils.ConstantNode;
import glade.grammar.GrammarUtils.ExchangeNode;
import glade.grammar.GrammarUtils.Grammar;
import glade.grammar.GrammarUtils.JointNode;
import glade.grammar.GrammarUtils.MultiAlternationNode;
import glade.grammar.GrammarUtils.MultiConstantNode;
import glade.grammar.GrammarUtils.Node;
import glade.grammar.GrammarUtils.NodeMerges;
import glade.grammar.GrammarUtils.RepetitionNode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GrammarPrinter {
	public Node root;
	public NodeMerges globalMerges;
	/**
	 * Union-find parent links; a node mapped to itself is a group root. mergeNodes fills it, and
	 * refineMerge clears it before each rebuild.
	 */
	public Map<Node, Node> parents = new HashMap<Node, Node>();
	/**
	 * Group ids run from 0 to count-1 with no gaps, and idNodes is their inverse, so print and
	 * refineMerge can loop over ids by index.
	 */
	public Map<Node, Integer> nodeIds = new HashMap<>();
	public Map<Integer, Set<Node>> idNodes = new HashMap<>();
	public List<Node> nodes;
	/**
	 * Starts true so refineMerge makes at least one pass; it is false after construction, so a
	 * later refineMerge call does nothing.
	 */
	public boolean isDuplication = true;
	public File file;
	private static int optionNum = 0;  // option id generated, shared like optionValueMap
	/**
	 * Being static, this map and optionNum persist across instances, so option ids keep rising and
	 * print writes every set registered so far.
	 */
	private static Map<Integer, Set<Character>> optionValueMap = new HashMap<>(); // Store all options and their values ---- Global Variable
	private boolean printMode = false;
	
	public GrammarPrinter(Grammar grammar, File file) {
		this.root = grammar.node;
		this.globalMerges = grammar.merges;
		try {
			this.file = file;
			// Cleared because print only appends.
			this.file.delete();
			this.nodes = getAllNodes(this.root);
			this.nodeIds = mergeNodes(nodes);
			this.idNodes = getInverse();
			refineMerge();
		} catch (RuntimeException e) {
			throw new RuntimeException(e.getMessage() + "\nError printing grammar: ", e);
		}
	}
	
	public void print() throws IOException {
		printMode = true;
		int productionNum = idNodes.keySet().size();
		appendLineToFile(file, "start : r0");
		for (int i = 0; i < productionNum; i++) {
			Set<Node> nodes = idNodes.get(i);
			Node[] nodeArray = new Node[nodes.size()];
			nodeArray = nodes.toArray(nodeArray);
			boolean flag = false;
			Set<String> productions = new HashSet<>();
			// Each non-empty rendering is split at " | ", so the alternatives of all nodes in the
			// group join one set and duplicates drop out.
			if (!printHelper(nodeArray[0]).isEmpty()) {
				flag = true;
				String[] temp = printHelper(nodeArray[0]).split(" \\| ");
				for (String t : temp) {
					productions.add(t);
				}
			}
			for (int j = 1; j < nodeArray.length; j++) {
				if (!printHelper(nodeArray[j]).isEmpty()) {
					String[] temp = printHelper(nodeArray[j]).split(" \\| ");
					for (String t : temp) {
						productions.add(t);
					}
					flag = true;
				}
			}
			// Groups whose nodes all render empty get no rule; productions {r2, r3} for id 1 give
			// "r1: r2 | r3", in set order, with the trailing " | " cut.
			if (flag) {
				appendStrToFile(file, getNodeName(nodeArray[0]) + ": ");
				StringBuilder sb = new StringBuilder();
				for (String production : productions) {
					sb.append(production).append(" | ");
				}
				sb.replace(sb.length() - 3, sb.length(), "");
				appendStrToFile(file, sb.toString() + "\n");
			}
		}
		// Print out the options
		for (int key : optionValueMap.keySet()) {
			// Key 0 holding {'a','b'} gives C0: "a" | "b", with the last " | " replaced by the
			// newline.
			StringBuilder sb = new StringBuilder();
			sb.append("C" + key + ": ");
			for (char c : optionValueMap.get(key)) {
				sb.append(convertChar(c)).append(" | ");
			}
			sb.replace(sb.length() - 3, sb.length(), "\n");
			appendStrToFile(file, sb.toString());
		}
	}
	
	public static String toHexString(String s) {
		StringBuilder out = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '\n') {
                out.append("\\n");
            }
            else if (ch < 32 || ch >= 127) {  // Use Hex to print the character
                out.append(String.format("\\u%04x", (int) ch));
            }
            else {
                if (ch == '\"' || ch == '\'' || ch == '\\') {  // ASCII character that needs escape character
                		out.append("\\" + ch);
                }
                else 
                		out.append(String.format("%c", ch));
            }
        }
        return out.toString();
	}
	
	/**
	 * Escapes one char as toHexString does and also wraps it in double quotes, so 'a' gives "a".
	 */
	public static String convertChar(char c) {
		if (c < 32 || c >= 127) {  // Use Hex to print the character
			return "\"" + String.format("\\u%04x", (int) c) + "\"";
		}
		else {
			if (c == '\"' || c == '\'' || c == '\\') {  // ASCII character that needs escape character
				return "\"\\" + c + "\"";
			}
			else {
				if (c == '\n')
					return "\"" + "\\n" + "\"";
				else
					return "\"" + c + "\"";
			}
		}
	}
	
	/*
	 * Refine the merges so that two nodes with the same printed productions should be merged.
	 * Get rid of Duplication Rules!
	 */
	public void refineMerge() {
		while (isDuplication) {
			// Each pass renders every group as a set of alternatives; a group whose nodes all
			// render nothing gets an empty set, so all such groups compare equal.
			Map<Integer, Set<String>> nodeProduction = new HashMap<>();
			isDuplication = false;
			int productionNum = idNodes.keySet().size();
			for (int i = 0; i < productionNum; i++) {
				Set<Node> nodes = idNodes.get(i);
				Node[] nodeArray = new Node[nodes.size()];
				nodeArray = nodes.toArray(nodeArray);
				Set<String> productions = new HashSet<>();
				for (int j = 0; j < nodeArray.length; j++) {
					Node node = nodeArray[j];
					String[] temp = printHelper(node).split(" \\| ");
					if (temp.length != 1 || !temp[0].isEmpty()) {
						for (String t : temp) {
							productions.add(t);
						}
					}
				}
				nodeProduction.put(i, productions);
			}
			
			Map<Integer, Integer> processed = new HashMap<>();
			// Compares every pair of ids; processed keeps the latest partner of each id, so a pair
			// met again in reverse is skipped while that entry stands.
			for (int first : nodeProduction.keySet()) {
				for (int second : nodeProduction.keySet()) {
					if (first == second) {
						continue;
					}
					if (processed.containsKey(first) && processed.get(first).equals(second)
							|| processed.containsKey(second) && processed.get(second).equals(first)) {
						continue;
					}
					Set<String> f = nodeProduction.get(first);
					Set<String> s = nodeProduction.get(second);
					// For equal sets, one node of each group is merged; ids are rebuilt only after
					// the pass, so one pass can add several merges.
					if (f.size() == s.size() && f.containsAll(s)) {
						isDuplication = true;
						Node[] nodeArray1 = idNodes.get(first).toArray(new Node[0]);
						Node[] nodeArray2 = idNodes.get(second).toArray(new Node[0]);
						globalMerges.add(nodeArray1[0], nodeArray2[0]);
					}
					processed.put(first, second);
					processed.put(second, first);
				}
			}
			
			// Rebuilding from the enlarged merges gives merged groups one id, so they stop
			// comparing as a pair and the loop ends once no two groups match.
			parents.clear();
			nodeIds.clear();
			idNodes.clear();
			nodeIds = mergeNodes(this.nodes);
			idNodes = getInverse();
		}
	}
	
	/*
	 * Print a grammar rule
	 */
	public String printHelper(Node node) {
		// Returns one node's right-hand side, or an empty string when there is nothing to emit;
		// children whose example is empty are left out.
		StringBuilder sb = new StringBuilder();
		if (node instanceof ConstantNode) {
			if (node.getData().example.isEmpty()) 
				return sb.toString();
			sb.append("\"" + toHexString(node.getData().example) + "\"");
		}
		else if (node instanceof MultiAlternationNode) {
			MultiAlternationNode maltNode = (MultiAlternationNode) node;
			Set<String> alternations = new HashSet<>();  // No duplicating alternations
			for (Node child : maltNode.getChildren()) {
				if (child.getData().example.isEmpty()) {
					continue;
				}
				alternations.add(getNodeName(child)); 
			}
			for (String production : alternations) {
				sb.append(production).append(" | ");
			}
			sb.replace(sb.length() - 3, sb.length(), "");
		}
		else if (node instanceof RepetitionNode) {
			// Renders as start, rep with *, then end, as in "r1 r2* r3"; parts with an empty
			// example are omitted.
			RepetitionNode repNode = (RepetitionNode) node;
			if (!repNode.start.getData().example.isEmpty())
				sb.append(getNodeName(repNode.start));
			if (!repNode.rep.getData().example.isEmpty()) {
				sb.append(" " + getNodeName(repNode.rep) + "*");
			}
			if (!repNode.end.getData().example.isEmpty()) {
				sb.append(" " + getNodeName(repNode.end));
			}
		}
		else if (node instanceof MultiConstantNode) {
			if (node.getData().example.isEmpty())
				return sb.toString();
			MultiConstantNode mconstNode = (MultiConstantNode) node;
			// Each position's character set is looked up by equality in the shared optionValueMap,
			// and a new set takes the next optionNum, so repeated sets reuse one C id; output
			// looks like "C0 C3 " with a trailing space.
			for (Set<Character> characterCheck : mconstNode.characterOptions) {
				int flag = -1;
				for (int key : optionValueMap.keySet()) {
					Set<Character> set = optionValueMap.get(key);
					if (set.equals(characterCheck)) {
						flag = key;
						break;
					}
				}
				if (flag == -1) {
					optionValueMap.put(optionNum, characterCheck);
					sb.append("C" + optionNum + " ");
					optionNum++;
				}
				else {
					sb.append("C" + flag + " ");
				}
			}
		}
		else if (node instanceof ExchangeNode) {
			// Start, exchange and end names, each followed by a space.
			ExchangeNode exchangeNode = (ExchangeNode) node;
			if (!exchangeNode.start.getData().example.isEmpty()) 
				sb.append(getNodeName(exchangeNode.start)).append(" ");
			if (!exchangeNode.exchange.getData().example.isEmpty()) 
				sb.append(getNodeName(exchangeNode.exchange)).append(" ");
			if (!exchangeNode.end.getData().example.isEmpty())
				sb.append(getNodeName(exchangeNode.end)).append(" ");
		}
		else if (node instanceof JointNode) {
			if (node.getData().example.isEmpty())
				return sb.toString();
			JointNode jointNode = (JointNode) node;
			for (Node child : jointNode.getChildren()) {
				if (child.getData().example.isEmpty())
					continue;
				sb.append(getNodeName(child)).append(" ");
			}
		}
		else {
			throw new RuntimeException("it's an unrecognized node type");
		}
		return sb.toString();
	}
	
	/*
	 * Union-find over the merges: gives every group of merged nodes one id
	 */
	public Map<Node, Integer> mergeNodes(List<Node> list) {
		// Every node starts as its own root, then each merge pair hangs the second node's root
		// under the first node's root.
		for (int i = 0; i < list.size(); i++) {
			Node tempNode = list.get(i);
			parents.put(tempNode, tempNode);
		}
		for (int i = 0; i < list.size(); i++) {
			Node first = list.get(i);
			if (globalMerges.keySet().contains(first)) {
				for (Node second : globalMerges.get(first)) {
					parents.put(find(second), find(first));
				}
			}
		}
		// Ids go to groups in order of first appearance in the list: for [A, B, C] with a merge
		// from B to C, A gets 0 and both B and C get 1.
		int count = 0;
		Map<Node, Integer> inverse = new HashMap<Node, Integer>();
		for (int i = 0; i < list.size(); i++) {
			Node tempNode = list.get(i);
			if (!inverse.containsKey(tempNode)) {
				Node parent = find(tempNode);
				if (!inverse.containsKey(parent)) {
					inverse.put(parent, count);
					count++;
				}
				if (!inverse.containsKey(tempNode)) {
					inverse.put(tempNode, inverse.get(parent));
				}
			}
		}
		return inverse;
	}
	
	/**
	 * Walks parent links without compression. The node must already be a key in parents.
	 */
	public Node find(Node node) {
		if (parents.get(node) == node)
			return node;
		else 
			return find(parents.get(node));
	}
	
	public Map<Integer, Set<Node>> getInverse() {
		Map<Integer, Set<Node>> inverse = new HashMap<Integer, Set<Node>>();
		// Groups nodes by id, so each id yields the members whose productions print and
		// refineMerge combine.
		for (Node node : nodeIds.keySet()) {
			int id = nodeIds.get(node);
			Set<Node> tempSet;
			if (inverse.containsKey(id)) {
				tempSet = inverse.get(id);
			} else {
				tempSet = new HashSet<>();
			}
			tempSet.add(node);
			inverse.put(id, tempSet);
		}
		return inverse;
	}
	
	public String getNodeName(Node node) {
		// All nodes of one group share this name.
		return "r" + nodeIds.get(node);
	}
}
