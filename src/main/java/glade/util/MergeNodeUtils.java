/*
 * Gives integer ids to the nodes of a token grammar tree, then keeps unifying the ids of merge
 * partners judged equivalent until a pass changes nothing. All results sit in static fields:
 * nodeId and idNode map ids both ways, and nodeMergeSet files partners with differing examples
 * under the id they joined. refineMerge sets root and merges first. allotIdToNode then seeds ids
 * breadth-first, and findEquivalentNode walks the tree again each pass, reading the previous
 * pass's ids through isEquivalentNode and getMergeNodeIds. Because all state is static, each
 * construction overwrites the last.
 */
package glade.util;

import glade.grammar.TokenGrammarUtils;
import glade.grammar.TokenGrammarUtils.Node;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

/**
 * The token-node twin of refineMergeUtils. The constructor runs the refine on (root, merges) and
 * fills the static maps that NewTokenGrammarPrinter reads.
 */
public class MergeNodeUtils {

	/**
	 * Cleared at the start of every pass, so it holds only the final pass's entries; keys are ids
	 * from the pass before, not the new ones.
	 */
	public static Utils.MultivalueMap<Integer, Node> nodeMergeSet = new Utils.MultivalueMap<Integer, Node>();
	public static Map<Node, Integer> nodeId;
	/**
	 * After merging, one id can map to several nodes.
	 */
	public static Utils.MultivalueMap<Integer, Node> idNode;
	public static TokenGrammarUtils.NodeMerges merges;
	public static Node root;

	/**
	 * The instance holds no state; constructing it only runs refineMerge for its effect on the
	 * static fields.
	 */
	public MergeNodeUtils(Node newRoot, TokenGrammarUtils.NodeMerges newMerges) {
		refineMerge(newRoot, newMerges);
	}

	public static void refineMerge(Node newRoot, TokenGrammarUtils.NodeMerges newMerges) {
		root = newRoot;
		merges = newMerges;
		// The order matters because findEquivalentNode reads nodeId for every visited node, so the
		// ids must exist first.
		allotIdToNode();
		findEquivalentNode();
	}

	/**
	 * Breadth-first numbering from root with consecutive ids. Nodes whose example is non-null but
	 * empty get no id.
	 */
	public static void allotIdToNode() {
		Queue<Node> nodeQueue = new ArrayDeque<Node>();
		nodeQueue.add(root);
		nodeId = new HashMap<Node, Integer>();
		idNode = new Utils.MultivalueMap<Integer, Node>();
		int id = 0;
		while(!nodeQueue.isEmpty()) {
			Node node = nodeQueue.remove();
			// Children are queued before the skip test, so the descendants of an id-less node are
			// still numbered; for a root with children A (example "") and B, root gets 0, A none
			// and B 1.
			nodeQueue.addAll(node.getChildren());
			//we ignore the repeat nodes, only leave the first one
			if(node.getData().example == null || !node.getData().example.isEmpty()) {
				nodeId.put(node, id);
				idNode.add(id, node);
				id += 1;
			}
		}
	}

	/**
	 * Repeats passes until a pass yields the same node-to-id map as the one before it.
	 */
	public static void findEquivalentNode() {
		boolean finished = false;
		while (!finished) {
			finished = true;
			// Starts each pass with an empty nodeMergeSet, so entries from a pass that was later
			// superseded do not survive.
			nodeMergeSet.clear();
			Map<Node, Integer> newNodeId = new HashMap<Node, Integer>();
			Utils.MultivalueMap<Integer, Node> newIdNode = new Utils.MultivalueMap<Integer, Node>();
			// Tracks the ordered pairs handled in this pass only; it is rebuilt every pass, so
			// each pair is looked at again next time.
			TokenGrammarUtils.NodeMerges processedMerges = new TokenGrammarUtils.NodeMerges();
			Queue<Node> nodes = new ArrayDeque<Node>();
			nodes.add(root);

			while(!nodes.isEmpty()) {
				Node node = nodes.remove();
				nodes.addAll(node.getChildren());
				//we ignore the repeat nodes, only leave the first nb node
				if(node.getData().example != null && node.getData().example.isEmpty()) {
					continue;
				}
				// A node reached first by traversal keeps its previous id.
				if(!newNodeId.containsKey(node)) {
					newNodeId.put(node, nodeId.get(node));
					newIdNode.add(nodeId.get(node), node);
				}
				//we use merge sets here
				for(Node n: merges.get(node)) {
					// Each ordered (node, n) pair is handled once per pass.
					if (processedMerges.contains(node, n)) {
						continue;
					}
					processedMerges.add(node,n);
					// The test reads nodeId, the ids of the previous pass, so merges made earlier
					// in this pass do not affect other pairs until the next pass.
					if(isEquivalentNode(node, n)) {
						// With equal examples, n just takes node's id. Otherwise n is also
						// recorded in nodeMergeSet under node's previous id.
						if(Objects.equals(node.getData().example, n.getData().example)) {
							//nodes cannot have the same id yet without merging
							if(newNodeId.containsKey(n)) {
								// A partner that already has a different id this pass is an error.
								if(!Objects.equals(newNodeId.get(n), newNodeId.get(node))) {
									// Reached when n already took a different id earlier in this
									// pass, so it cannot also join node's id.
									throw new RuntimeException("this node shouldn't have an id");
								}
								// n already shares node's id, so there is nothing left to record.
								continue;
							}
						}
						else {
							//nodes cannot have the same id yet without merging
							if(newNodeId.containsKey(n)){
								if(!Objects.equals(newNodeId.get(n), newNodeId.get(node))) {
									throw new RuntimeException("this node shouldn't have an id");
								}
								continue;
							}
							// Filed under node's previous-pass id, which can differ from its new
							// id if node itself was reassigned earlier in this pass.
							nodeMergeSet.add(nodeId.get(node), n);
						}
						// Once n holds an id, the traversal does not renumber it when it reaches n
						// later, because the containsKey check above skips it.
						newNodeId.put(n, newNodeId.get(node));
						newIdNode.add(newNodeId.get(node), n);
					}
				}

			}
			// HashMap.equals compares all node-to-id entries. For example, pass one moves B from 2
			// to A's 1, pass two reproduces the same map, and the loop stops.
			if(!newNodeId.equals(nodeId)) {
				finished = false;
			}

			// The next pass's equivalence tests read this map.
			nodeId = newNodeId;
			idNode = newIdNode;
		}
	}

	/**
	 * Two nodes match if they share an id, or if each one's partner ids, minus the other's id,
	 * agree. Example: node0 has id 3 and partner ids {5, 7}, node1 has id 5 and partner ids {3,
	 * 7}; after the removals both sets are {7}, so the result is true.
	 */
	public static boolean isEquivalentNode(Node node0, Node node1) {
		//use the shared ancestor (id) as the standard to judge whether the two nodes are equivalent
		if(Objects.equals(nodeId.get(node0), nodeId.get(node1))){
			return true;
		}
		Set<Integer> set0 = getMergeNodeIds(node0);
		Set<Integer> set1 = getMergeNodeIds(node1);
		// A node with no merge partners is equivalent to another only by id.
		if(set0.isEmpty() || set1.isEmpty()) {
			return false;
		}
		set0.remove(nodeId.get(node1));
		set1.remove(nodeId.get(node0));
		// Both sets are empty when each node's only partner ids were each other's.
		if(set0.isEmpty() && set1.isEmpty()) {
			return true;
		}
		return set0.equals(set1);
	}

	/**
	 * The node's merge partners.
	 */
	public static Set<Node> getMergeSet(Node node) {
		return merges.get(node);
	}

	//using merge sets to get the node ids the node can merge to
	public static Set<Integer> getMergeNodeIds(Node node) {
		// A fresh set is built on every call, so isEquivalentNode can remove from it without
		// touching the merges.
		Set<Integer> set = new HashSet<Integer>();
		Set<Node> values = merges.get(node);
		for (Node n: values) {
			// A partner without an id adds null to the set.
			set.add(nodeId.get(n));
		}
		return set;
	}
}
