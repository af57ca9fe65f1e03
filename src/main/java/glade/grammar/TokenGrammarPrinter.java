/*
 * Prints a token-level grammar as Lark-style rules into a file. The constructor flattens the node
 * tree and groups its nodes into numbered classes with a union-find over the grammar's merge
 * pairs. refineMerge then keeps merging classes whose production sets coincide until no two match.
 * print writes one rN rule per class from printHelper, then a tN rule per used token (a quoted
 * literal or that token's own grammar), then C-prefixed rules from optionValueMap. parents,
 * nodeIds and idNodes are rebuilt together and must agree before print or getNodeName is called.
 */
package glade.grammar;

import glade.util.IOUtils;
import glade.util.TokenUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TokenGrammarPrinter {
    public TokenGrammarUtils.Node root;
    public TokenGrammarUtils.NodeMerges globalMerges;
    /**
     * Union-find links: each node maps to a parent, and a root maps to itself.
     */
    public Map<TokenGrammarUtils.Node, TokenGrammarUtils.Node> parents;
    /**
     * Class id per node; ids run densely from 0 in order of first appearance in nodes.
     */
    public Map<TokenGrammarUtils.Node,Integer> nodeIds;
    /**
     * Inverse of nodeIds, mapping each class id to its member nodes.
     */
    public Map<Integer, Set<TokenGrammarUtils.Node>> idNodes;
    public List<TokenGrammarUtils.Node> nodes;
    /**
     * Starts true so refineMerge runs at least one round.
     */
    public boolean isDuplication;
    public File file;
    private Map<Integer, List<Character>> optionValueMap = new HashMap<>();
    private int optionNum = 0;


    public TokenGrammarPrinter(TokenGrammarUtils.Grammar grammar, File file)
    {
        this.parents = new HashMap<>();
        this.nodeIds = new HashMap<>();
        this.idNodes = new HashMap<>();
        this.isDuplication = true;
        this.root = grammar.node;
        this.globalMerges = grammar.merges;
        try {
            this.file = file;
            // The file is removed up front because print only appends to it.
            this.file.delete();
            this.nodes = TokenGrammarUtils.getAllNodes(root);
            this.nodeIds = mergeNodes(nodes);
            this.idNodes = getInverse();
            // Must follow the two lines above, since refineMerge reads idNodes and printHelper
            // reads nodeIds through getNodeName.
            refineMerge();
        } catch (RuntimeException e){
            throw new RuntimeException(e.getMessage() + "\nError printing grammar: ", e);
        }
    }

    // utils
    public static String toHexString(String s){
        StringBuilder out = new StringBuilder();
        for(char ch : s.toCharArray()) {
            if(ch == '\n'){
                out.append("\\n");
                continue;
            }
            else if (ch < 0x20 || ch >= 0x7f) {
                out.append(String.format("\\u%04x", (int) ch));    // 不可打印字符转为\\uxxxx形式
                continue;
            }else if (ch == '"' || ch == '\'' || ch == '\\') {
                out.append("\\"+ch);
                continue;
            }

            // char 변환
            out.append(String.format("%c", ch));
        }
        return out.toString();
    }

    public static String convertChar(char c){
        if (c < 0x20 || c >= 0x7f) {
            return "\"" + String.format("\\u%04x", (int) c) + "\"";
        } else if (c == '"' || c == '\'' || c == '\\') {
            return "\"" + "\\" + c + "\"";
        } else if (c == '\n'){
            return "\"" + "\\n" + "\"";
        }
        return "\"" + c + "\"";
    }
    // main
    public void print() throws IOException {

        // Ids from mergeNodes have no gaps, so idNodes.get(i) is set for each i below this count.
        int productionNum = idNodes.keySet().size();

        IOUtils.appendLineToFile(file, "%ignore \" \"           // Disregard spaces in text");
        //print the root
        IOUtils.appendLineToFile(file, "start : r0");
        for (int i=0; i < productionNum; i++)
        {
            Set<TokenGrammarUtils.Node> nodes = idNodes.get(i);
            TokenGrammarUtils.Node[] nodeArray = nodes.toArray(new TokenGrammarUtils.Node[0]);
            boolean flag = false;

            // Alternatives from all nodes of the class are pooled in a HashSet, so duplicates drop
            // out and the printed order follows the set, not the tree.
            Set<String> productions = new HashSet<>();
            if (!printHelper(nodeArray[0]).isEmpty()){
                flag = true;
                String[] temp = printHelper(nodeArray[0]).split(" \\| ");
                for (String t : temp)
                    productions.add(t);
            }

            for (int j = 1; j < nodeArray.length; j++)
            {
                if (!printHelper(nodeArray[j]).isEmpty()){
                    String[] temp = printHelper(nodeArray[j]).split(" \\| ");
                    for (String t : temp)
                        productions.add(t);
                    flag = true;
                }
            }
            // A class whose nodes all print empty gets no rule at all.
            if (!flag){
                continue;
            }

            // Every node in the class shares one id, so nodeArray[0] names the whole class.
            IOUtils.appendStrToFile(file, getNodeName(nodeArray[0])+ ": ");
            StringBuilder sb = new StringBuilder();
            for (String production: productions)
                sb.append(production).append(" | ");
            // Strips the trailing " | "; the builder is non-empty here because flag is only set
            // after a production was added.
            sb.replace(sb.length()-3, sb.length(), "");
            IOUtils.appendLineToFile(file, sb.toString());
        }

        // token 基本正则
        //print terminal symbols
        for (int token_id : TokenUtils.idTokenMap.keySet()) {
            // Only tokens in usedToken get a tN rule, which matches the tN names emitted by
            // printHelper for the tree.
            if (!TokenUtils.usedToken.contains(token_id)){
                continue;
            }
            Token token = TokenUtils.idTokenMap.get(token_id);
            IOUtils.appendStrToFile(file, "t" + token_id + ": ");
            if (token.ignoreGeneralToken){
                IOUtils.appendLineToFile(file, "\"" + toHexString(token.getValue()) + "\"");
                continue;
            }
            // The token's stored grammar is written into the same file right after its "tN: "
            // prefix. curToken is set first so that anything reading TokenGeneralize.curToken
            // during this print sees this token.
            NewGrammarPrinter printer = new NewGrammarPrinter(token.tokenGrammar, file);
            TokenGeneralize.curToken = token;
            printer.print();
        }
        // 打印字符选项产生式
        for (int id : this.optionValueMap.keySet()){
            StringBuilder sb = new StringBuilder();
            sb.append("C" + id + ": " );
            for (char c : this.optionValueMap.get(id)){
                sb.append(convertChar(c)).append(" | ");
            }
            sb.replace(sb.length()-3, sb.length(), "\n");

            IOUtils.appendStrToFile(file, sb.toString());
        }
    }

    /**
     * Repeats rounds until a round finds no two classes with the same set of production strings.
     * Each round pools every class's alternatives and adds a merge pair for each matching pair of
     * classes to globalMerges. It then rebuilds parents, nodeIds and idNodes from all merges.
     * Renaming classes changes the rN names inside other productions, which can make new sets
     * equal, hence the loop. Each matching pair joins two distinct classes, so every round that
     * sets the flag lowers the class count.
     */
    public void refineMerge(){
        while(isDuplication){
            Map<Integer, Set<String>> nodeProduction = new HashMap<>();
            isDuplication = false;
            int productionNum = idNodes.keySet().size();
            for (int i=0; i < productionNum; i++)
            {
                Set<TokenGrammarUtils.Node> nodes = idNodes.get(i);
                TokenGrammarUtils.Node[] nodeArray = nodes.toArray(new TokenGrammarUtils.Node[0]);
                Set<String> productions = new HashSet<>();
                for(int j = 0; j < nodeArray.length; j++){
                    TokenGrammarUtils.Node node = nodeArray[j];
                    // An empty printHelper result splits into a single empty string; skipping it
                    // means that node adds nothing to the set.
                    String[] temp = printHelper(node).split(" \\| ");
                    if(temp.length == 1 && temp[0].isEmpty())
                        continue;
                    for (String t : temp){
                        productions.add(t);
                    }
                }
                nodeProduction.put(i, productions);
            }

            // ignore remembers, per id, the last id it was compared with, so the reverse of a pair
            // just compared is skipped.
            Map<Integer, Integer> ignore = new HashMap<>(); //排除统计过的情况
            for(int first : nodeProduction.keySet()){
                for (int second : nodeProduction.keySet()){
                    if (first == second || (ignore.containsKey(first) && ignore.get(first).equals(second))
                            || (ignore.containsKey(second) && ignore.get(second).equals(first)))
                        continue;
                    Set<String> firstProductions = nodeProduction.get(first);
                    Set<String> secondProductions = nodeProduction.get(second);
                    //如果产生式完全一致
                    if(firstProductions.size() == secondProductions.size() &&
                            firstProductions.containsAll(secondProductions)){
                        isDuplication = true;
                        // Only one node from each class is linked; the union-find in mergeNodes
                        // carries the merge to all of their members.
                        TokenGrammarUtils.Node[] firstNodes = idNodes.get(first).toArray(new TokenGrammarUtils.Node[0]);
                        TokenGrammarUtils.Node[] secondNodes = idNodes.get(second).toArray(new TokenGrammarUtils.Node[0]);
                        globalMerges.add(firstNodes[0], secondNodes[0]);
                    }
                    ignore.put(first, second);
                    ignore.put(second, first);
                }
            }
            // Clearing and rerunning mergeNodes over the full node list applies old and new merge
            // pairs together; ids are reassigned from 0, so earlier rN names no longer hold.
            parents.clear();
            nodeIds.clear();
            idNodes.clear();
            nodeIds = mergeNodes(nodes);
            idNodes = getInverse();
        }
    }

    //多列子表达式 + 单列子表达式
    public String printHelper(TokenGrammarUtils.Node node){

        // Returns one node's right-hand side, or an empty string when it has nothing to print. A
        // MultiAlternationNode gives the class names of its non-empty children joined by " | ". A
        // RepetitionNode gives "start rep* end" without its empty parts. A ConstantNode gives its
        // token names, each followed by a space. A TokenNode gives its first token's name. Any
        // other node type gives an empty string.
        StringBuilder sb = new StringBuilder();
        if(node instanceof TokenGrammarUtils.MultiAlternationNode){
            TokenGrammarUtils.MultiAlternationNode maltNode = (TokenGrammarUtils.MultiAlternationNode)node;
            Set<String> alternations = new HashSet<>(); // used to remove duplicates
            for(TokenGrammarUtils.Node child : maltNode.getChildren()) {

                // Children with empty examples are left out, and names shared by merged children
                // collapse in the set.
                if (child.getData().example.isEmpty()) continue;

                alternations.add(getNodeName(child));

            }
            for (String production: alternations)
            {
                sb.append(production).append(" | ");
            }
            sb.replace(sb.length()-3, sb.length(), "");
        }
        else if(node instanceof TokenGrammarUtils.RepetitionNode) {
            TokenGrammarUtils.RepetitionNode repNode = (TokenGrammarUtils.RepetitionNode) node;
            // With an empty start, the result begins with a space, for example " r3* r4".
            if (!repNode.start.getData().example.isEmpty())
                sb.append(getNodeName(repNode.start));
            if (!repNode.rep.getData().example.isEmpty()){
                sb.append(" " + getNodeName(repNode.rep)+"*");
            }

            if (!repNode.end.getData().example.isEmpty())
                sb.append(" " + getNodeName(repNode.end));
        }
        else if (node instanceof TokenGrammarUtils.ConstantNode)
        {
            if(node.getData().example.isEmpty())
            {
                return sb.toString();
            }
            TokenGrammarUtils.ConstantNode constNode = (TokenGrammarUtils.ConstantNode)node;
            List<Token> value = constNode.getData().example.value;
            for (Token  t :value)
            {
                sb.append("t"+ t.id).append(" ");
            }
        }
        else if(node instanceof TokenGrammarUtils.TokenNode) {
            TokenGrammarUtils.TokenNode tokenNode = (TokenGrammarUtils.TokenNode)node;
            List<Token> value = tokenNode.getData().example.value;
            // Only the first token is named, the same token TokenNode takes its id from.
            return "t" + value.get(0).id;
        }
        return sb.toString();
    }

    /**
     * Union-find over all nodes: every node is first its own parent, each merge pair links two
     * roots, then ids are given per root in order of first appearance in nodes.
     */
    public Map<TokenGrammarUtils.Node,Integer> mergeNodes(List<TokenGrammarUtils.Node> nodes){

        // Every node's parent is reset first because refineMerge reruns this after the merges
        // grow.
        for (int i = 0; i < nodes.size(); i++){
            TokenGrammarUtils.Node tempNode = nodes.get(i);
            parents.put(tempNode, tempNode);
        }

        for (int i = 0; i < nodes.size(); i ++){
            TokenGrammarUtils.Node first = nodes.get(i);
            if (globalMerges.keySet().contains(first)){
                for (TokenGrammarUtils.Node second : globalMerges.get(first)){
                    // Links the root of second under the root of first. There are no ranks and no
                    // path compression, so find walks the whole chain. For example, nodes [A, B,
                    // C] with merge A–C give ids A→0, B→1, C→0.
                    parents.put(find(second),find(first));
                }
            }
        }

        int count = 0;
        Map<TokenGrammarUtils.Node,Integer> inverse = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++){
            TokenGrammarUtils.Node tempNode = nodes.get(i);
            if (!inverse.containsKey(tempNode))
            {
                TokenGrammarUtils.Node parent = find(tempNode);
                if (!inverse.containsKey(parent))
                {
                    inverse.put(parent, count);
                    count ++;
                }
                // Skips the node when it is itself the root that was just numbered above.
                if (!inverse.containsKey(tempNode))
                {
                    inverse.put(tempNode, inverse.get(parent));
                }
            }
        }
        return inverse;
    }

    /**
     * Follows parent links recursively up to the root, comparing by identity; recursion depth
     * equals the chain length.
     */
    public TokenGrammarUtils.Node find (TokenGrammarUtils.Node node){
        if (parents.get(node) == node){
            return node;
        }
        return find(parents.get(node));
    }
    /**
     * Groups nodes by class id, so each set holds every node sharing that id.
     */
    public Map<Integer, Set<TokenGrammarUtils.Node>> getInverse(){
        Map<Integer, Set<TokenGrammarUtils.Node>> inverse = new HashMap<>();
        for (TokenGrammarUtils.Node node : nodeIds.keySet()){
            int id = nodeIds.get(node);
            Set<TokenGrammarUtils.Node> tempSet;
            if (inverse.containsKey(id)){
                tempSet = inverse.get(id);
            }
            else {
                tempSet = new HashSet<>();
            }
            tempSet.add(node);
            inverse.put(id, tempSet);
        }
        return inverse;
    }

    /**
     * Merged nodes share an id and therefore print under the same rule name.
     */
    public String getNodeName(TokenGrammarUtils.Node node)
    {
        return "r" + nodeIds.get(node);
    }
}
