/*
 * Represents one token learned from example strings: it keeps a capped sample of the examples and
 * can be marked fixed. A fixed token always yields its first example, and any other token yields a
 * new string sampled from its grammar. Marking a token fixed can also write it into the shared
 * TokenUtils ignore tables, so building a token changes global state.
 */
package glade;

import glade.grammar.GrammarUtils;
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
	public List<String> tokenListExamples;
	public Map<String, List<List<Character>>> valueOptionMap;
	public boolean ignoreGeneralToken;
	public String defaultValue;
	public Set<List<List<Character>>> valueOptionSet;
	public List<int[]> valueBound;
	private int [] valueLength;
	public GrammarUtils.Grammar tokenGrammar;
	public GrammarFuzzer.SampleParameters parameters;
	public Random random;
	
	/**
	 * The example list must be non-empty, because its first entry becomes the default value.
	 */
	public Token(int id, List<String> tokenListExamples, List<int[]> valueBound){
		this.tokenListExamples = new ArrayList<String>();
		this.valueOptionMap = new HashMap<String, List<List<Character>>>();
		this.valueOptionSet = new HashSet<List<List<Character>>>();
		// Counts kept examples by length, one slot for each length up to the longest example.
		this.valueLength = new int[tokenListExamples.stream().mapToInt(String::length).max().orElse(0) + 1];
		this.parameters = new GrammarFuzzer.SampleParameters(new double[]{0.2, 0.2, 0.2, 0.4}, 0.8, 0.1, 5);
		this.random = new Random();
		this.id = id;
		this.valueBound = valueBound;

		if(tokenListExamples.size()==1 && tokenListExamples.get(0).length()==1){
			//ignore one char token;
			assert TokenUtils.ignoredStrings.containsKey(tokenListExamples.get(0))==false;
			TokenUtils.ignoredStrings.put(tokenListExamples.get(0), id);
			this.ignoreGeneralToken = true;
			
		}
		
		// A single bound whose two ends are equal also fixes the token. When a single-bound token
		// is fixed, the first character of each example goes into ignoredChars, so each example
		// must then have at least one character.
		if(valueBound.size()==1){
			int [] bound = valueBound.get(0);
			if(bound[0] == bound[1])
				this.ignoreGeneralToken = true;
		
			
			//with at most two examples, keep the token fixed;
			if(tokenListExamples.size()<=2)
				this.ignoreGeneralToken = true;
			
			if(this.ignoreGeneralToken)
				for(String s: tokenListExamples)
					TokenUtils.ignoredChars.add(s.charAt(0));
			
		}
		
		// For example, twelve examples of length 3 keep only the first ten. The default is read
		// from the full input list before this capping.
		this.defaultValue = tokenListExamples.get(0);
		for(String value: tokenListExamples){
			//keep at most 10 examples of each length.
			if(this.valueLength[value.length()] < 10){
				this.valueLength[value.length()] ++;
				this.tokenListExamples.add(value);
			}
		}	

	}
	
	/**
	 * The set drops equal option lists, and a repeated value replaces its earlier map entry.
	 */
	public void addValueOptions(String value, List<List<Character>> valueOptions){
		this.valueOptionSet.add(valueOptions);
		this.valueOptionMap.put(value, valueOptions);
	}
	
	public void addTokenGrammar(GrammarUtils.Grammar grammar){
		this.tokenGrammar = grammar;
	}
	
	public String getValue(){
		return this.defaultValue;
	}
	
	/**
	 * A token that is not fixed needs addTokenGrammar called first, because sampling reads
	 * tokenGrammar.node.
	 */
	public String value(){
		if(this.ignoreGeneralToken)
			return this.defaultValue;
		
		return GrammarFuzzer.sample(this.tokenGrammar.node, this.tokenGrammar, parameters, random).getExample();
	}

}
