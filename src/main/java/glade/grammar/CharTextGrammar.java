/*
 * Turns grammar nodes, grouped into numbered nonterminals, into a text grammar file. Each
 * NonTerminal registers its nodes in a shared static node-to-nonterminal map, so all nonterminals
 * must exist before the CharTextGrammar constructor runs generateRules, whose Rules look children
 * up in that map. print writes a start line, then one line per nonterminal whose id is not -1,
 * then the character classes numbered while rendering. The map and the class numbering are static
 * and shared by every instance.
 */
package glade.grammar;

import glade.grammar.GrammarUtils.ConstantNode;
import glade.grammar.GrammarUtils.ExchangeNode;
import glade.grammar.GrammarUtils.JointNode;
import glade.grammar.GrammarUtils.MultiAlternationNode;
import glade.grammar.GrammarUtils.MultiConstantNode;
import glade.grammar.GrammarUtils.Node;
import glade.grammar.GrammarUtils.RepetitionNode;
import glade.util.IOUtils;
import glade.util.refineMergeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class CharTextGrammar {

  public CharTextGrammar(ArrayList<NonTerminal> nonTerminals) {
    this.nonTerminals = nonTerminals;
    for (NonTerminal nonTerminal : this.nonTerminals) {
      nonTerminal.generateRules();
    }
  }

  public NonTerminal getStartRule() {
    return this.nonTerminals.get(0);
  }

  /**
   * One production of a nonterminal. type selects how content is rendered, and constant keeps the
   * node whose characters a type 3 or type 4 rule prints.
   */
  public static class Rule {
    public int type; // 0 is Alternation, 1 is Repetition, 2 is Concatenation,
                     // 3 is Constant, 4 is ConstantList
    public Node constant;
    public ArrayList<NonTerminal> content;

    /**
     * Builds a one-item concatenation that names the given node's nonterminal. generateRules uses
     * it for a merged child, so the parent refers to that child's nonterminal instead of expanding
     * it.
     */
    public Rule(Node current) {
      this.type = 2;
      this.content = new ArrayList<NonTerminal>();
      this.content.add(node2NonTerminal(current));
    }

    public Rule(Node current, HashSet<Node> extraMergeSet) {
      this.content = new ArrayList<NonTerminal>();
      if (current instanceof MultiAlternationNode) {
        this.type = 0;
      } else if (current instanceof RepetitionNode) {
        this.type = 1;
      } else if (current instanceof JointNode) {
        this.type = 2;
      } else if (current instanceof ExchangeNode) {
        this.type = 2;
      } else if (current instanceof ConstantNode) {
        this.type = 3;
        this.constant = current;
        this.content.add(node2NonTerminal(current));
        return;
      } else if (current instanceof MultiConstantNode) {
        // A multi-constant in which every position allows one character prints as a plain string
        // (type 3). Options [{a},{b,c}], for example, make it type 4, a list of character classes.
        // Unlike ConstantNode it does not return here, so its children are added after its own
        // nonterminal.
        MultiConstantNode mconstNode = (MultiConstantNode) current;
        boolean mark = false;
        for (Set<Character> characterCheck : mconstNode.characterOptions) {
          if (characterCheck.size() > 1) {
            mark = true;
            break;
          }
        }
        if (!mark) {
          this.type = 3;
        } else {
          this.type = 4;
        }
        this.constant = current;
        this.content.add(node2NonTerminal(current));
      } else {
        throw new RuntimeException("This node is not exist");
      }

      // A child in the merge set points back to the current node's own nonterminal. For
      // alternations, a repeated nonterminal is skipped and later children are still added.
      for (Node child : current.getChildren()) {
        if (node2NonTerminal(current) == null) {
          throw new RuntimeException("This node have not assign to any nonTerminal");
        }
        if (extraMergeSet.contains(child)) {
          NonTerminal nonTerminal = node2NonTerminal(current);
          if (current instanceof MultiAlternationNode && content.contains(nonTerminal))
            continue;
          content.add(nonTerminal);
        } else {
          NonTerminal nonTerminal = node2NonTerminal(child);
          if (current instanceof MultiAlternationNode && content.contains(nonTerminal))
            continue;
          content.add(nonTerminal);
        }
      }

    }

    /**
     * Nonterminals with id -1 are left out of alternations and concatenations.
     */
    public List<String> getStringRule() {
      List<String> stringRule = new ArrayList<String>();
      if (this.type == 0) {
        for (NonTerminal nonTerminal : this.content) {
          if (nonTerminal.id != -1)
            stringRule.add("n" + nonTerminal.id);
        }
      } else if (this.type == 1) {
        // Content is read as start, repeated part, end; for example, ids 2, 3 and -1 render as "n2
        // n3* ".
        StringBuilder repetitionRule = new StringBuilder();
        NonTerminal start = this.content.get(0);
        NonTerminal rep = this.content.get(1);
        NonTerminal end = this.content.get(2);

        if (start.id != -1) {
          repetitionRule.append("n" + start.id + " ");
        }

        repetitionRule.append("n" + rep.id + "* ");

        if (end.id != -1) {
          repetitionRule.append("n" + end.id + " ");
        }

        stringRule.add(repetitionRule.toString());
      } else if (this.type == 2) {
        StringBuilder concat = new StringBuilder();

        for (NonTerminal nonTerminal : this.content) {
          if (nonTerminal.id != -1)
            concat.append("n" + nonTerminal.id + " ");
        }

        stringRule.add(concat.toString());
      } else if (this.type == 3) {
        stringRule.add("\"" + NewTokenGrammarPrinter.toHexString(this.constant.getData().example) + "\"");
      } else if (this.type == 4) {
        // Each position's set is matched by equality against the static class table, and an unseen
        // set takes the next number. Starting from an empty table, [{a,b},{c},{a,b}] gives "C0 C1
        // C0 " and leaves optionNum at 2.
        StringBuilder constantListString = new StringBuilder();
        MultiConstantNode mconstNode = (MultiConstantNode) this.constant;
        for (Set<Character> characterCheck : mconstNode.characterOptions) {
          int mark = -1;
          for (Integer i : optionValueMap.keySet()) {
            Set<Character> savedSet = optionValueMap.get(i);
            if (savedSet.equals(characterCheck)) {
              mark = i;
              break;
            }
          }
          if (mark == -1) {
            optionValueMap.put(optionNum, characterCheck);
            constantListString.append("C" + optionNum + " ");
            optionNum++;
          } else {
            constantListString.append("C" + mark + " ");
          }
        }
        stringRule.add(constantListString.toString());
      } else {
        throw new RuntimeException("This can't happen");
      }
      return stringRule;
    }
  }

  /**
   * A numbered nonterminal holds the nodes it stands for, the rules generated from them, and a
   * merge set that decides which children are replaced by nonterminal references.
   */
  public static class NonTerminal {
    public int id;
    public ArrayList<Node> nodes;
    public HashSet<Node> extraMergeSet;
    public ArrayList<Rule> rules;

    public NonTerminal(int id) {
      this.id = id;
      this.nodes = new ArrayList<Node>();
      this.extraMergeSet = new HashSet<>();
      this.rules = new ArrayList<Rule>();
    }

    public NonTerminal(int id, Node current) {
      this.id = id;
      this.nodes = new ArrayList<Node>();
      this.nodes.add(current);
      nodeNonTerminalMap.put(current, this);

      this.extraMergeSet = new HashSet<>();
      this.extraMergeSet.addAll(refineMergeUtils.getMergeSet(current));
      this.rules = new ArrayList<Rule>();
    }

    /**
     * A node that joins this nonterminal leaves the merge set, so it counts as one of its own
     * nodes rather than a merge target.
     */
    public void addEquivalentNode(Node equal) {
      this.nodes.add(equal);
      this.extraMergeSet.remove(equal);
      nodeNonTerminalMap.put(equal, this);
    }

    /**
     * Returns the example of a randomly chosen node; with no nodes, nextInt(0) throws
     * IllegalArgumentException.
     */
    public String getDefaultValue() {
      Random rand = new Random();
      int chooseNum = rand.nextInt(this.nodes.size());

      return this.nodes.get(chooseNum).getData().example.toString();
    }

    /**
     * Gives one rule per own node, plus a reference rule for each child found in the merge set.
     * That child is struck from the temporary copy, and its parent is dropped from the child's
     * merge set, so the result depends on the order in which nonterminals run. Merge nodes never
     * met as children get full rules of their own.
     */
    public void generateRules() {
      this.rules.clear();
      HashSet<Node> tempMergeSet = new HashSet<>();
      tempMergeSet.addAll(this.extraMergeSet);
      for (Node parent : this.nodes) {
        node2Rule(parent);
        for (Node child : parent.getChildren()) {
          if (this.extraMergeSet.contains(child)) {
            node2ChildRule(child);
            tempMergeSet.remove(child);
            node2NonTerminal(child).extraMergeSet.remove(parent);
          }
        }
      }
      if (tempMergeSet == null)
        return;
      for (Node ungrowLeaf : tempMergeSet) {
        node2Rule(ungrowLeaf);
      }
    }

    private void node2Rule(Node current) {
      Rule currentRule = new Rule(current, this.extraMergeSet);
      this.rules.add(currentRule);
    }

    private void node2ChildRule(Node current) {
      Rule currentRule = new Rule(current);
      this.rules.add(currentRule);
    }

  }

  private static Map<Node, NonTerminal> nodeNonTerminalMap = new HashMap<>();
  private static int optionNum = 0;
  private static Map<Integer, Set<Character>> optionValueMap = new HashMap<>();
  private ArrayList<NonTerminal> nonTerminals;

  /**
   * Rule strings are deduplicated per nonterminal, so "n1", "n2", "n1" give "n1 | n2", and the
   * trailing " | " is cut; each printed nonterminal therefore needs at least one rule string. The
   * C lines come after this loop because rendering type 4 rules fills the class table, and they
   * appear in HashMap order.
   */
  public void print(File grammarFile) throws IOException {
    grammarFile.delete();
    IOUtils.appendLineToFile(grammarFile, "start : n0");
    for (NonTerminal nonTerminal : this.nonTerminals) {
      if (nonTerminal.id == -1)
        continue;
      IOUtils.appendStrToFile(grammarFile, "n" + nonTerminal.id + ":");
      StringBuilder rule = new StringBuilder();
      HashSet<String> visited = new HashSet<String>();
      for (Rule item : nonTerminal.rules) {
        List<String> stringRule = item.getStringRule();
        for (int i = 0; i < stringRule.size(); i++) {
          if (!visited.contains(stringRule.get(i))) {
            visited.add(stringRule.get(i));
            rule.append(stringRule.get(i) + " | ");
          }
        }
      }
      rule.replace(rule.length() - 3, rule.length(), "");
      IOUtils.appendLineToFile(grammarFile, rule.toString());
    }

    for (int constantNum : optionValueMap.keySet()) {
      StringBuilder rule = new StringBuilder();
      rule.append("C" + constantNum + ": ");

      for (char c : optionValueMap.get(constantNum)) {
        rule.append(GrammarPrinter.convertChar(c) + " | ");
      }
      rule.replace(rule.length() - 3, rule.length(), "\n");

      IOUtils.appendStrToFile(grammarFile, rule.toString());
    }

  }

  public static NonTerminal node2NonTerminal(Node node) {
    return nodeNonTerminalMap.get(node);
  }

}
