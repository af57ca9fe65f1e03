/*
 * Writes a token-level grammar as text: one "r<id>" rule per merged node id, then one "t<id>" rule
 * per used token. print drives the whole flow in a fixed order. getIdProduction fills
 * idProductionMap, getMergeProduction reads it to gather the productions of merge partners, and
 * deDuplicate reads both through getCompleteProduction before writing the rules. Node ids and
 * equivalence groups come from the static state in MergeNodeUtils, captured at construction, while
 * token rules come from TokenUtils. Every write appends to the file, so the file is deleted first.
 */
package glade.grammar;

import glade.util.IOUtils;
import glade.util.MergeNodeUtils;
import glade.util.TokenUtils;
import glade.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewTokenGrammarPrinter {
    public TokenGrammarUtils.Node root;
    public Map<TokenGrammarUtils.Node, Integer> nodeId;
    public Utils.MultivalueMap<Integer, TokenGrammarUtils.Node> nodeEquivalentSet;
    public TokenGrammarUtils.NodeMerges merges;
    public File file;
    private Map<Integer, List<Character>> optionValueMap = new HashMap<>();
    private int optionNum = 0;
    private boolean printMode = false;
    private boolean selectMode = false;
    /**
     * The file is deleted so that the appends in print start from an empty file. nodeId and
     * nodeEquivalentSet refer to the shared MergeNodeUtils maps, so those maps must be filled
     * before print runs.
     */
    public NewTokenGrammarPrinter(TokenGrammarUtils.Grammar grammar, File file){
        this.root = grammar.node;
        try {
            this.file = file;
            this.file.delete();
            this.nodeId = MergeNodeUtils.nodeId;
            this.nodeEquivalentSet = MergeNodeUtils.nodeMergeSet;
            this.merges = grammar.merges;
        } catch (Exception e){
            throw new RuntimeException(e.getMessage() + '\n' + "Error happened in grammar printing!" );
        }
    }
    public void setSelectMode(Boolean option){
        selectMode = option;
    }

    public void print() throws IOException {
        printMode = true;
        IOUtils.appendLineToFile(file, "%ignore \" \"           // Disregard spaces in text");
        IOUtils.appendLineToFile(file, "start : r0");
        getIdProduction();
        getMergeProduction();
        deDuplicate();
        if(selectMode){
            // In select mode, each used token's rule is just its id quoted, so token 7 prints t7:
            // "7", and no option rules are written.
            for(int token_id: TokenUtils.idTokenMap.keySet()){
                if(!TokenUtils.usedToken.contains(token_id)){
                    continue;
                }
                IOUtils.appendLineToFile(file, "t" + token_id + ": " + '\"' + token_id + '\"');
            }
        } else {
            for(int token_id: TokenUtils.idTokenMap.keySet()){
                if(!TokenUtils.usedToken.contains(token_id)){
                    continue;
                }
                Token token = TokenUtils.idTokenMap.get(token_id);
                IOUtils.appendStrToFile(file, "t" + token_id + ": ");
               // A token flagged ignoreGeneralToken prints its default value as one escaped
               // literal. Any other token hands off to NewGrammarPrinter, which appends the
               // token's own grammar after the "t<id>: " prefix already written.
               if(token.ignoreGeneralToken){
                   IOUtils.appendLineToFile(file, '\"' + toHexString(token.getValue()) + '\"');
                   continue;
               }
               NewGrammarPrinter printer = new NewGrammarPrinter(token.tokenGrammar, this.file);
               TokenGeneralize.curToken = token;
               printer.print();
            }
            for(int value_id: optionValueMap.keySet()){
                StringBuilder sb = new StringBuilder();
                sb.append("C" + value_id + ": ");
                for(char value: optionValueMap.get(value_id)){
                    //convert the value to specific format
                    sb.append(convertChar(value)).append(" | ");
                }
                // The trailing " | " is swapped for a line break. For example, options a and b
                // build C3: "a" | "b" | and end up as C3: "a" | "b" followed by a newline.
                sb.replace(sb.length() - 3, sb.length(), "\n");
                IOUtils.appendStrToFile(file, sb.toString());
            }
        }




    }


    /**
     * Joins the complete productions for id with " | ". The order follows HashSet iteration, so
     * alternatives have no fixed order. getIdProduction and getMergeProduction must have run
     * first.
     */
    public String printHelper(int id){
        StringBuilder sb = new StringBuilder();
        int t = 0;
        for(String s : getCompleteProduction(id)){
            if(t == 0){
                sb.append(s);
            } else {
                sb.append(" | ").append(s);
            }
            t++;
        }
        return sb.toString();
    }

    /**
     * Joins a given set the same way. An empty set yields an empty string, so the rule line ends
     * right after its colon.
     */
    public String printHelper(Set<String> productions){
        StringBuilder sb = new StringBuilder();
        int t = 0;
        for(String s : productions){
            if(t == 0){
                sb.append(s);
            } else {
                sb.append(" | ").append(s);
            }
            t++;
        }
        return sb.toString();
    }
    /**
     * Returns the union of the id's own productions and those gathered from its merge partners.
     * The HashSet keeps one copy of any string that appears in both.
     */
    public Set<String> getCompleteProduction(int id){
        Set<String> productions = new HashSet<>();
        productions.addAll(idProductionMap.get(id));
        productions.addAll(mergeProduction.get(id));
        return productions;
    }

    /**
     * Turns one node into its right-hand sides. An alternation gives one production per child with
     * a non-empty example, so children r4 and r9 give {"r4", "r9"}. A repetition gives a single
     * "start rep* end" string. Constant, token and joint nodes give the ids of their example's
     * tokens, such as "t2 t5 " with a trailing space, or null when the example is empty. Any other
     * node type throws.
     */
    public Set<String> getProduction(TokenGrammarUtils.Node node){
        Set<String> productions = new HashSet<>();
        if(node instanceof TokenGrammarUtils.MultiAlternationNode){
            TokenGrammarUtils.MultiAlternationNode maltNode = (TokenGrammarUtils.MultiAlternationNode) node;
            Set<String> alternations = new HashSet<>();
            for(TokenGrammarUtils.Node child : maltNode.getChildren()){
                // Ignore the production that doesn't capture anything
                if(child.getData().example.isEmpty()){
                    continue;
                }
                alternations.add(getNodeName(child));
            }
            for(String production : alternations){
                productions.add(production);
            }

        } else if(node instanceof TokenGrammarUtils.RepetitionNode) {
            TokenGrammarUtils.RepetitionNode repNode = (TokenGrammarUtils.RepetitionNode) node;
            StringBuilder sb = new StringBuilder();
            // Produces "start rep* end", leaving out parts with empty examples
            if(!repNode.start.getData().example.isEmpty()){
                sb.append(getNodeName(repNode.start));
            }
            if(! repNode.rep.getData().example.isEmpty()){
                sb.append(" " + getNodeName(repNode.rep) + "*");
            }
            if(! repNode.end.getData().example.isEmpty()){
                sb.append(" " + getNodeName(repNode.end));
            }
            // An empty start leaves a leading space: empty start, rep r5 and end r7 give " r5*
            // r7".
            productions.add(sb.toString());
        } else if(node instanceof TokenGrammarUtils.ConstantNode || node instanceof TokenGrammarUtils.TokenNode
                || node instanceof TokenGrammarUtils.JointNode){
            if(node.getData().example.isEmpty()){
                return null;
            }
            StringBuilder sb = new StringBuilder();
            List<Token> value = node.getData().example.value;
            for(Token t : value){
               sb.append("t" + t.id).append(" ");
            }
            productions.add(sb.toString());

        } else {
            throw new RuntimeException("this node type shouldn't appear!");
        }

        //Check whether this node have another equivalentSet or not;
        if(nodeEquivalentSet.containsKey(nodeId.get(node)) && !nodeEquivalentSet.get(nodeId.get(node)).contains(node)){
            for(TokenGrammarUtils.Node equivalentNode : nodeEquivalentSet.get(nodeId.get(node))){
                // Skip nodes outside the equivalent set
                if(!nodeEquivalentSet.get(nodeId.get(node)).contains(equivalentNode)){
                    continue;
                }
                Set<String> temp = getProduction(equivalentNode);
                for(String p : temp){
                    productions.add(p);
                }
            }
        }

        return productions;
    }


    /**
     * idProductionMap maps each merged id to its own productions. productionIdMap is the reverse
     * lookup, so when two ids have equal sets they share one key and the later id wins.
     */
    public Map<Integer, Set<String>> idProductionMap = new HashMap<>();
    public Map<Set<String>, Integer> productionIdMap = new HashMap<>();
    //This function will store all the productions for ith nonterminal to idProductionMap
    public void getIdProduction(){

        // An id with an equivalence set is represented by the first node of idNode(id) that lies
        // outside that set. If every node lies inside it, temp stays null and null is stored. An
        // id with no set uses its first node.
        for(int id : MergeNodeUtils.idNode.keySet()){
          Set<String> temp = null;
          if(nodeEquivalentSet.containsKey(id)){
              for(TokenGrammarUtils.Node mainNode : MergeNodeUtils.idNode.get(id)){
                  if(!nodeEquivalentSet.get(id).contains(mainNode)){
                      temp = getProduction(mainNode);
                      break;
                  }
              }
          } else {
              TokenGrammarUtils.Node node =  MergeNodeUtils.idNode.get(id).iterator().next();
              temp = getProduction(node);
          }
          idProductionMap.put(id, temp);
          productionIdMap.put(temp, id);
        }
    }

    public Map<Integer, Set<String>> mergeProduction = new HashMap<>();
    //Collects, for each id, the productions of the nodes merged with it.
    public void getMergeProduction(){
        // Each id is represented by the first node of idNode(id). Its merge partners are mapped to
        // their ids, skipping its own id and any id already seen, so each partner id contributes
        // once.
        for(int id: MergeNodeUtils.idNode.keySet()){
            Set<String> productions = new HashSet<>();
            Set<Integer> showIds = new HashSet<>();
            TokenGrammarUtils.Node node = MergeNodeUtils.idNode.get(id).iterator().next();
            Set<TokenGrammarUtils.Node> mergeNodes = merges.get(node);
            for(TokenGrammarUtils.Node mergeNode: mergeNodes){
                int mId = nodeId.get(mergeNode);
                if(id == mId || showIds.contains(mId)){
                    continue;
                }
                showIds.add(mId);
                // A partner that is equivalent to the node but carries a different id is rejected
                // with an exception.
                if(MergeNodeUtils.isEquivalentNode(node, mergeNode)){
                    throw new RuntimeException("it shouldn't happen");
                } else {
                    // A partner whose own productions equal this id's adds nothing new and is
                    // skipped. Otherwise all of its productions are copied in.
                    if(idProductionMap.get(mId).equals(idProductionMap.get(id))){
                        continue;
                    }
                    for(String temp: idProductionMap.get(mId)){
                        productions.add(temp);
                    }
                }
            }
            mergeProduction.put(id, productions);
        }
    }

    /**
     * Holds, for each id, either its full production set or, for a repeated set, a one-element set
     * naming the earlier id that already had it.
     */
    public Map<Integer, Set<String>> idCompleteProduction = new HashMap<>();
    public void deDuplicate(){

        for(int id: MergeNodeUtils.idNode.keySet()){
            // Suppose r2 and r5 both complete to {"t1 t3 "}. Then r2 keeps the set and r5 becomes
            // {"r2"}, which prints as r5:r2.
            Set<String> production = getCompleteProduction(id);
            if (idCompleteProduction.containsValue(production)){
                Set<String> temp = new HashSet<>();
                temp.add("r" + getKey(idCompleteProduction, production));
                idCompleteProduction.put(id, temp);
            } else {
                idCompleteProduction.put(id, production);
            }

        }

        // Rules are written only after every id has been resolved, in idNode key order, with no
        // space after the colon.
        for(int id: MergeNodeUtils.idNode.keySet()){
            IOUtils.appendLineToFile(file,  "r" + id + ":"  + printHelper(idCompleteProduction.get(id)));
        }

    }

    /**
     * Scans for the first key mapped to an equal set and returns -1 if there is none. In
     * deDuplicate a match always exists, because containsValue was checked first.
     */
    public static int getKey(Map<Integer, Set<String>> map, Set<String> value) {
        for (Map.Entry<Integer, Set<String>> entry : map.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * A node with no id gives "rnull", since the lookup returns null and string concatenation
     * prints it.
     */
    public String getNodeName(TokenGrammarUtils.Node node){
        return "r" + nodeId.get(node);
    }

    public static String toHexString(String str) {
        StringBuilder out = new StringBuilder();
        for (char ch : str.toCharArray()) {
            if (ch == '\n') {
                out.append("\\n");
            } else if (ch >= 32 && ch < 127) {
                if(ch == '\"' || ch == '\'' || ch == '\\'){
                    out.append("\\" + ch);
                } else {
                    out.append(String.format("%c", ch));
                }
            }
            else {
                out.append(String.format("\\u%04x", (int) ch));
            }
        }
        return out.toString();
    }

    public static String convertChar(char c){
        if(c >= 32 && c < 127){
            if(c == '\"' || c == '\'' || c == '\\'){
                return "\"" + "\\" + c + "\"";
            }
            if(c == '\n'){
                return "\"" + "\\n" + "\"";
            }
            return "\"" + c +"\"";

        } else {
            String s = String.format("\\u%04x", (int) c);
            return "\"" + s + "\"";
        }
    }
}
