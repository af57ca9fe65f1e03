/*
 * Describes one token kind: its id, a capped sample of example strings, value options and bounds,
 * and an optional grammar for generating new values. The constructor decides whether the token is
 * fixed (ignoreGeneralToken) and records fixed strings and chars in TokenUtils' shared
 * collections. value then returns either the default example or a sample drawn from tokenGrammar.
 */
package glade.grammar;

import glade.grammar.fuzz.GrammarFuzzer;
import glade.util.TokenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class Token {
    public int id;

    public List<String> tokenListExamples = new ArrayList<>();

    public Map<String, List<List<Character>>> valueOptionMap = new HashMap<>();
    public boolean ignoreGeneralToken;

    public String defaultValue;

    public Set<List<List<Character>>> valueOptionSet = new HashSet<>();

    public List<int[]> valueBound;

    /**
     * Counts kept examples per length, one slot for each length up to the longest example.
     */
    private int[] valueLength;


    public GrammarUtils.Grammar tokenGrammar;
    public GrammarFuzzer.SampleParameters parameters = new GrammarFuzzer.SampleParameters(new double[]{0.2, 0.2, 0.2, 0.4}, 0.8, 0.1, 4);
    public Random random = new Random();

    /**
     * tokenListExamples must be non-empty, because its first entry becomes defaultValue.
     */
    public Token(int id, List<String> tokenListExamples, List<int[]> valueBound){
        this.id = id;
        this.valueBound = valueBound;
        this.valueLength = new int[tokenListExamples.stream().mapToInt(String::length).max().orElse(0) + 1];
        // A single example makes the token fixed and registers that string under this id. The
        // assert runs only when assertions are enabled.
        if(tokenListExamples.size() == 1){
            assert !TokenUtils.ignoredStrings.containsKey(tokenListExamples.get(0));
            TokenUtils.ignoredStrings.put(tokenListExamples.get(0), id);
            ignoreGeneralToken = true;
        }
        // With exactly one bound, equal bound ends or at most two examples also fix the token.
        // Once fixed, the first char of each example is recorded, and charAt(0) throws on an empty
        // example.
        if(valueBound.size() == 1) {
            int[] bound = valueBound.get(0);
            if(bound[0] == bound[1]){
                ignoreGeneralToken = true;
            }
            if(tokenListExamples.size() <= 2){
                ignoreGeneralToken = true;
            }
            if(ignoreGeneralToken) {
                for(String s:  tokenListExamples) {
                    TokenUtils.ignoredChars.add(s.charAt(0));
                }
            }
        }
        this.defaultValue = tokenListExamples.get(0);
        // Keep at most 10 examples of each length
        for(String value : tokenListExamples) {
            // With 25 examples of length 3, only the first 10 are kept. The parameter shadows the
            // field here, so kept values go to this.tokenListExamples.
            if(valueLength[value.length()] < 10){
                valueLength[value.length()]++;
                this.tokenListExamples.add(value);
            }
        }

    }

    /**
     * The set keeps one copy of equal option lists, while the map keeps only the latest options
     * for each value.
     */
    public void addValueOptions(String value, List<List<Character>> valueOptions){
        this.valueOptionSet.add(valueOptions);
        this.valueOptionMap.put(value, valueOptions);
    }

    public void addTokenGrammar(GrammarUtils.Grammar grammar) {
        this.tokenGrammar = grammar;
    }

    public String getValue(){
        return defaultValue;
    }

    /**
     * Non-fixed tokens need addTokenGrammar to have been called first. Each call draws a new
     * sample using the shared random.
     */
    public String value(){
        if(ignoreGeneralToken){
            return defaultValue;
        }
        return GrammarFuzzer.sample(tokenGrammar.node, tokenGrammar, parameters, random).getExample();
    }
}
