package glade.grammar;

import static glade.grammar.GrammarUtils.getAllNodes;
import static glade.grammar.TokenGeneralize.curToken;
import static glade.grammar.TokenGeneralize.tokenGeneralize;
import static glade.util.IOUtils.appendLineToFile;
import static glade.util.IOUtils.appendStrToFile;

import glade.grammar.GrammarUtils.ConstantNode;
import glade.grammar.GrammarUtils.Grammar;
import glade.grammar.GrammarUtils.MultiAlternationNode;
import glade.grammar.GrammarUtils.MultiConstantNode;
import glade.grammar.GrammarUtils.Node;
import glade.grammar.GrammarUtils.NodeMerges;
import glade.grammar.GrammarUtils.RepetitionNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

/*
 * Queue-based level traversal to output the tree grammar and remove duplication.
 */
public class NewGrammarPrinter {
	public Node root;
	public Map<Node, Integer> nodeIds;
	public List<Node> nodes;
	public NodeMerges merges;
	public File file;
	/**
	 * Static, so it is shared by all instances. print writes every entry.
	 */
	public static Map<Integer, Set<Character>> optionValueMap = new HashMap<>(); // Record all values of each option
	private static int optionNum = 0;  // Index of options, shared like optionValueMap
	private boolean printMode = false;
	
	public NewGrammarPrinter(Grammar grammar, File file) {
		root = grammar.node;
		try {
			this.file = file;
			// In tokenGeneralize mode output is appended to the existing file, and no start line
			// is written.
			if (!tokenGeneralize)
				this.file.delete();
			this.nodes = getAllNodes(root);
			// removeIdenticalProduction needs both nodeIds and merges set before it runs.
			this.nodeIds = allotIdToNode(nodes);
			this.merges = grammar.merges;
			removeIdenticalProduction();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage() + "\nError happened in grammar printing!");
		}
	}
	
	private static Map<Node, Integer> allotIdToNode(List<Node> nodes) {
		Map<Node, Integer> nodeIds = new HashMap<Node, Integer>();
		// A node's initial id is its index in getAllNodes order.
		for (int i = 0; i < nodes.size(); i++) {
			nodeIds.put(nodes.get(i), i);
		}
		return nodeIds;
	}
	
	public void print() throws IOException {
		printMode = true;
		if (!tokenGeneralize)
			appendLineToFile(file, "start : r0");
		
		/*
		 * Print out the whole grammar
		 */
		Queue<Node> nodes = new ArrayDeque<>();
		nodes.add(root);
		Node node;
		// In tokenGeneralize mode the root's production is written without a rule name and without
		// the showedIds check.
		if (tokenGeneralize) {
			node = nodes.remove();
			String production = printHelper(node);
			appendLineToFile(file, production);
			nodes.addAll(node.getChildren());
		}
	    Set<Integer> showedIds = new HashSet<>();
	    while (!nodes.isEmpty()) {
	        node = nodes.remove();
	        String production = printHelper(node);
	        // Each id is written once. Nodes that print empty are skipped along with their
	        // subtrees.
	        if (production.isEmpty() || showedIds.contains(nodeIds.get(node))) continue;
	        showedIds.add(nodeIds.get(node));
	        appendLineToFile(file, getNodeName(node) + ":" + production);
	        nodes.addAll(node.getChildren());
	    }
		
		/*
		 * Print out the options
		 */
		for (int key : optionValueMap.keySet()) {
			StringBuilder sb = new StringBuilder();
			// The token id is prepended to the key; token 3 with key 1 gives "C3_1".
			if (tokenGeneralize)
				sb.append("C" + curToken.id + "_" + key + ": ");
			else 
				sb.append("C" + key + ": ");
			for (char c : optionValueMap.get(key)) {
				sb.append(convertChar(c)).append(" | ");
			}
			sb.replace(sb.length() - 3, sb.length(), "\n");
			appendStrToFile(file, sb.toString());
		}
	}
	
	/*
	 * Remove all  the nodes with the same productions by merging them.
	 * Get rid of Duplication Rules!
	 */
	public void removeIdenticalProduction() {
		boolean isDuplication = true;
		// printMode is still false here, so productions carry no merge alternatives. Repeats until
		// a pass reassigns no id.
		while (isDuplication) {
			isDuplication = false;
			Map<String, Node> productionNode = new HashMap<>();
			Queue<Node> nodes = new ArrayDeque<>();
			nodes.add(root);
			Node node;
			while (!nodes.isEmpty()) {
				node = nodes.remove();
				String production = printHelper(node);
				if (!production.isEmpty()) {
					if (!productionNode.containsKey(production)) 
						productionNode.put(production, node);
					/* 
					 * Same production under a different id: merged nodes only share an id
					 * when their other merge partners match.
					 */
					else if (!Objects.equals(nodeIds.get(productionNode.get(production)), nodeIds.get(node))) {
						Node node1 = productionNode.get(production);
						// Merged nodes are unified only if their other merge partners match. For
						// example, node with {A, node1} and node1 with {A, node} both reduce to
						// {id(A)}.
						if (merges.contains(node, node1)) {
							Set<Integer> set1 = getMergeNodeIds(node);
							Set<Integer> set2 = getMergeNodeIds(node1);
							/* Because there's no conflict with the partition of ids in merge set,
							 * we need to remove the node and node1's ID for their merge relationships
							 * are built by each other.
							 * */
							set1.remove(nodeIds.get(node1));
							set1.remove(nodeIds.get(node));
							set2.remove(nodeIds.get(node));
							set2.remove(nodeIds.get(node1));
							if (set1.equals(set2)) {
								isDuplication = true;
								nodeIds.put(node, nodeIds.get(node1));
							}
						}
						else {  // if nodes are not in the merge set, remove duplication directly!
							isDuplication = true;
							// The later node takes the id of the first node seen with this
							// production.
							nodeIds.put(node, nodeIds.get(productionNode.get(production)));
						}
					}
					// Only nodes with a nonempty production have their children queued.
					nodes.addAll(node.getChildren());
				}
			}
		}
	}
	
	private Set<Integer> getMergeNodeIds(Node node) {
		Set<Integer> set = new HashSet<>();
		Set<Node> values = merges.get(node);
		for (Node n : values) {
			set.add(nodeIds.get(n));
		}
		return set;
	} 
	
	/*
	 * Print a grammar rule
	 */
	public String printHelper(Node node) {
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
			RepetitionNode repNode = (RepetitionNode) node;
			/* 
			 * Keep the original initial character of the repetition node.
			 * */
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
					if (tokenGeneralize)
						sb.append("C" + curToken.id + "_" + optionNum + " ");
					else
						sb.append("C" + optionNum + " ");
					optionNum++;
				}
				else {
					if (tokenGeneralize)
						sb.append("C" + curToken.id + "_" + flag + " ");
					else
						sb.append("C" + flag + " ");
				}
			}
		}
		else {
			throw new RuntimeException("it's an unrecognized node type");
		}
		// When printing, each merge partner with a different id becomes an extra " | rK"
		// alternative. Partners that share this id would only name the rule itself, so they are
		// left out.
		if (printMode) {
			Set<Node> mergeNodes = merges.get(node);
			Set<String> productions = new HashSet<>();
			for (Node mergeNode : mergeNodes) {
				if (Objects.equals(nodeIds.get(mergeNode), nodeIds.get(node)))
					continue;
				productions.add(getNodeName(mergeNode));
			}
			for (String production : productions) {
				sb.append(" | ").append(production); 
			}
		}
		return sb.toString();
	}
	
	// Get the node name
	public String getNodeName(Node node) {
		// In tokenGeneralize mode the name is "a" + token id + "_" + node id; token 2 with id 5
		// gives "a2_5".
		if (tokenGeneralize)
			return "a" + curToken.id + "_" + nodeIds.get(node);
		else 
			return "r" + nodeIds.get(node);
	}
	
	// Transform string into hex form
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
	
	// Transform char into hex form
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
}
