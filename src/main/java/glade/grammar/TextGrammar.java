/*
 * Builds a printable grammar from nonterminals, each grouping equivalent nodes, and writes it as
 * "n<id>" rules followed by "ts<id>" token rules. A NonTerminal holds its nodes and its
 * non-equivalent merge partners. generateRules turns each node into a Rule, and Rule.getStringRule
 * turns a Rule into right-hand-side strings. Nodes reach their nonterminals through a static map
 * that is filled as nonterminals are built and read when rules resolve children, so every
 * nonterminal must exist before any rules are generated. The nonterminal with id -1 stands for
 * nodes with empty examples and is left out of the output.
 */
package glade.grammar;

import glade.util.IOUtils;
import glade.util.MergeNodeUtils;
import glade.util.TokenUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TextGrammar {
    /**
     * Being static, the map persists across TextGrammar instances. A node added to a second
     * nonterminal is remapped to that one.
     */
    private static Map<TokenGrammarUtils.Node, NonTerminal> nodeNonTerminalMap = new HashMap<>();
    private ArrayList<NonTerminal> nonTerminals;


    /**
     * Rules are generated only after the whole list exists, because Rule looks up each child's
     * nonterminal and generateRules edits other nonterminals' extraMergeSet.
     */
    public TextGrammar(ArrayList<NonTerminal> nonTerminals) {
        this.nonTerminals = nonTerminals;
        for (NonTerminal nonTerminal : this.nonTerminals) {
            nonTerminal.generateRules();
        }

    }

    /**
     * Returns the first entry. When built by TextGrammarUtils from a root with any non-empty node,
     * this is id 0, which matches "start : n0" in print.
     */
    public NonTerminal getStartRule() {
        return this.nonTerminals.get(0);
    }

    public void print(File file) throws IOException {
        file.delete();
        IOUtils.appendLineToFile(file, "%ignore \" \"           // Disregard spaces in text");
        IOUtils.appendLineToFile(file, "start : n0");
        for(NonTerminal nonTerminal : nonTerminals) {
            if (nonTerminal.id == -1) {
                continue;
            }
            // Rule strings from all of this nonterminal's rules are gathered, keeping the first
            // copy of each, then joined with " | " and the trailing separator cut. For example,
            // rules giving "n1", "n2" and "n1" print n4:n1 | n2.
            IOUtils.appendStrToFile(file, "n" + nonTerminal.id + ":");
            HashSet<String> processed = new HashSet<>();
            StringBuilder ruleString = new StringBuilder();
            for(Rule rule : nonTerminal.rules) {
                List<String> stringList = rule.getStringRule();
                for(int i = 0; i < stringList.size(); i++) {
                    if (!processed.contains(stringList.get(i))) {
                        processed.add(stringList.get(i));
                        ruleString.append(stringList.get(i) + " | ");
                    }
                }
            }
            ruleString.replace(ruleString.length() - 3, ruleString.length(), "");
            IOUtils.appendLineToFile(file, ruleString.toString());
        }
        // Token rules use the "ts" prefix that type 3 rules refer to. Fixed tokens print their
        // escaped default value, and other tokens print their own grammar through
        // NewGrammarPrinter.
        for(int token_id: TokenUtils.idTokenMap.keySet()){
            if(!TokenUtils.usedToken.contains(token_id)){
                continue;
            }
            Token token = TokenUtils.idTokenMap.get(token_id);
            IOUtils.appendStrToFile(file, "ts" + token_id + ": ");
            if(token.ignoreGeneralToken){
                IOUtils.appendLineToFile(file, '\"' + NewTokenGrammarPrinter.toHexString(token.getValue()) + '\"');
                continue;
            }
            NewGrammarPrinter printer = new NewGrammarPrinter(token.tokenGrammar, file);
            TokenGeneralize.curToken = token;
            printer.print();
        }


    }

    public static NonTerminal node2NonTerminal(TokenGrammarUtils.Node node) {
        return nodeNonTerminalMap.get(node);
    }

    /**
     * A group of equivalent nodes shown as one nonterminal. extraMergeSet holds merge partners
     * that are not equivalent; the id-only constructor leaves it empty.
     */
    public static class NonTerminal {
        public int id;
        public ArrayList<TokenGrammarUtils.Node> nodes;
        public HashSet<TokenGrammarUtils.Node> extraMergeSet;
        public ArrayList<Rule> rules;

        public NonTerminal (int id) {
            this.id = id;
            this.nodes = new ArrayList<>();
            this.extraMergeSet = new HashSet<>();
            this.rules = new ArrayList<>();
        }


        /**
         * Registers the node in the shared map and starts extraMergeSet with all of its merge
         * partners. addEquivalentNode later drops the equivalent ones.
         */
        public NonTerminal(int id, TokenGrammarUtils.Node node) {
            this.id = id;
            this.nodes = new ArrayList<>();
            this.nodes.add(node);
            nodeNonTerminalMap.put(node, this);
            this.extraMergeSet = new HashSet<>();
            this.extraMergeSet.addAll(MergeNodeUtils.getMergeSet(node));
            this.rules = new ArrayList<>();
        }

        /**
         * Removing the node from extraMergeSet stops an equivalent node from also being treated as
         * a merge partner.
         */
        public void addEquivalentNode(TokenGrammarUtils.Node node) {
            this.nodes.add(node);
            this.extraMergeSet.remove(node);
            nodeNonTerminalMap.put(node, this);
        }

        /**
         * Returns the example of one grouped node, picked at random with a fresh Random. An empty
         * node list makes nextInt throw.
         */
        public String getDefaultValue() {
            Random random = new Random();
            int choice = random.nextInt(nodes.size());
            return nodes.get(choice).getData().example.toString();
        }

        /**
         * Builds one Rule per grouped node. A child that is also a merge partner gets a child rule
         * naming its nonterminal and is dropped from the leftovers. This node is also removed from
         * that child's extraMergeSet, so a later generateRules on the child's nonterminal no
         * longer treats it as a partner. Merge partners never met as children each get a full rule
         * built from their own structure. Clearing first means a rerun does not duplicate rules.
         */
        public void generateRules() {
            this.rules.clear();
            HashSet<TokenGrammarUtils.Node> tempMergeSet = new HashSet<>();
            tempMergeSet.addAll(this.extraMergeSet);
            for (TokenGrammarUtils.Node node : this.nodes) {
                this.node2Rule(node);
                for (TokenGrammarUtils.Node child : node.getChildren()) {
                    if (this.extraMergeSet.contains(child)) {
                        this.node2ChildRule(child);
                        tempMergeSet.remove(child);

                        node2NonTerminal(child).extraMergeSet.remove(node);

                    }
                }
            }

            if (tempMergeSet == null){
                return;
            }

            for (TokenGrammarUtils.Node node : tempMergeSet) {
                    this.node2Rule(node);
            }
        }

        private void node2Rule(TokenGrammarUtils.Node node) {
            Rule rule = new Rule(node, this.extraMergeSet);
            this.rules.add(rule);
        }

        private void node2ChildRule(TokenGrammarUtils.Node node) {
            Rule rule = new Rule(node);
            this.rules.add(rule);
        }

    }

    public static class Rule {
        public int type;
        // 0: Multi Alternation
        // 1: Repetition
        // 2: Multi Balanced
        // 3: Token(terminal symbol)

        public int tokenId;
        public ArrayList<NonTerminal> content;


        /**
         * Builds a child rule: a single type 2 entry naming the node's own nonterminal, which
         * prints as "n<id> ".
         */
        public Rule(TokenGrammarUtils.Node node) {
            this.type = 2;
            this.content = new ArrayList<>();
            this.content.add(TextGrammar.node2NonTerminal(node));
        }

        /**
         * Builds a rule from a node's kind and children, using extraMergeSet to spot merge
         * partners. A token node becomes type 3 and returns before any children are read. For
         * other kinds each child maps to its nonterminal, but a child that is a merge partner is
         * replaced by the node's own nonterminal, which gives a self-reference. Only alternations
         * skip repeats, so joint children A, B, A in n1, n2, n1 stay n1 n2 n1.
         */
        public Rule(TokenGrammarUtils.Node node, HashSet<TokenGrammarUtils.Node> extraMergeSet) {
            this.content = new ArrayList<>();
            if(node instanceof TokenGrammarUtils.MultiAlternationNode) {
                this.type = 0;
            }else if(node instanceof TokenGrammarUtils.RepetitionNode) {
                this.type = 1;
            }else if(node instanceof TokenGrammarUtils.JointNode || node instanceof TokenGrammarUtils.AmbiguousRepetitionNode) {
                this.type = 2;    // Multi Balanced and Ambiguous Repetition treated as same
            }else if(node instanceof TokenGrammarUtils.TokenNode) {
                this.type = 3;
                this.tokenId = ((TokenGrammarUtils.TokenNode)node).id;
                this.content.add(TextGrammar.node2NonTerminal(node));
                return;
            }else {
                throw new RuntimeException("This node is not exist");
            }
            for(TokenGrammarUtils.Node child : node.getChildren()) {
                // Throws if the node itself was never registered with a nonterminal.
                if (TextGrammar.node2NonTerminal(node) == null) {
                    throw new RuntimeException("This node have not assign to any nonTerminal");
                }
                if (extraMergeSet.contains(child)){
                    NonTerminal nonTerminal = TextGrammar.node2NonTerminal(node);
                    if (node instanceof TokenGrammarUtils.MultiAlternationNode && this.content.contains(nonTerminal)){
                        continue;
                    }
                    this.content.add(nonTerminal);
                    continue;
                }
                NonTerminal nonTerminal = TextGrammar.node2NonTerminal(child);
                // An alternation skips a nonterminal already listed; later children are still
                // added.
                if (node instanceof TokenGrammarUtils.MultiAlternationNode && this.content.contains(nonTerminal)){
                    continue;
                }
                this.content.add(nonTerminal);
            }
        }

        /**
         * Type 0 gives one string per alternative. Types 1 and 2 give a single space-separated
         * sequence with a trailing space, and type 3 gives "ts<tokenId>". Entries with id -1, the
         * empty nodes, are left out.
         */
        public List<String> getStringRule () {
            List<String> stringList = new ArrayList<>();
            if(this.type == 0) {
                for(NonTerminal nonTerminal : this.content) {
                    if(nonTerminal.id != -1) {
                        stringList.add("n" + nonTerminal.id);
                    }
                }
            } else if(this.type == 1) {
                StringBuilder sb = new StringBuilder();
                // Expects start, rep and end in positions 0–2, in the order they were added from
                // the node's children. Start and end are dropped when empty, but rep is always
                // printed, so start n3, rep n5 and an empty end give "n3 n5* ".
                NonTerminal start = this.content.get(0);
                NonTerminal rep = this.content.get(1);
                NonTerminal end = this.content.get(2);
                if(start.id != -1) {
                    sb.append("n" + start.id + " ");
                }
                sb.append("n" + rep.id + "* ");
                if(end.id != -1){
                    sb.append("n" + end.id + " ");
                }
                stringList.add(sb.toString());
            } else if(this.type == 2) {
                StringBuilder sb = new StringBuilder();
                for(NonTerminal nonTerminal : this.content) {
                    if(nonTerminal.id != -1) {
                        sb.append("n" + nonTerminal.id + " ");
                    }
                }
                stringList.add(sb.toString());
            } else {
                stringList.add("ts" + this.tokenId);
            }
            return stringList;
        }

    }


}
