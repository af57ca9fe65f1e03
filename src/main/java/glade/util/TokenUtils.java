/*
 * Loads seed inputs for grammar inference. A "tokenBound" file defines tokens by id, and a
 * "tokenList" file holds lines of token ids, which become token sequences kept only when the
 * oracle accepts their space-joined values. Results live in static collections shared by every
 * caller, so readTokenInfo must fill idTokenMap before any id can be resolved. Directory listings
 * are sorted by name, so "tokenBound" is read before "tokenList" in the same folder. The remaining
 * helpers read raw strings from files or directories, filter some of them through the oracle, and
 * turn token sequences back into text.
 */
package glade.util;

import glade.grammar.Token;
import glade.grammar.TokenSeq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TokenUtils{
	
	/**
	 * Sequences accepted by the oracle while reading "tokenList"; getTrainExamples returns this
	 * same list, not a copy.
	 */
	public static List<TokenSeq> tokenListExamples = new ArrayList<TokenSeq>();
	public static Map<Integer, Token> idTokenMap = new HashMap<Integer, Token>();
	public static Set<Character> ignoredChars = new HashSet<Character>();
	public static Map<String, Integer> ignoredStrings = new HashMap<String, Integer>();
	/**
	 * Every id parsed from a "tokenList" line, including those in sequences the oracle later
	 * rejects.
	 */
	public static Set<Integer> usedToken= new HashSet<Integer>();

	public static void clear(){
		tokenListExamples.clear();
		idTokenMap.clear();
		ignoredChars.clear();
		ignoredStrings.clear();
		usedToken.clear();
	}
	
	public static void readTokenInfo(File seedInputDir, OracleUtils.DiscriminativeOracle oracle) throws IOException{
		// Resets all shared state, so tokens and examples from an earlier call are discarded.
		clear();
		File[] seedInputFiles = resolveInputFileOrDirectory(seedInputDir);
		if (seedInputFiles != null){
			for (File seedInputFile: seedInputFiles){
				if (!seedInputFile.isDirectory()){
					BufferedReader reader = new BufferedReader(new FileReader(seedInputFile));
					if (seedInputFile.getName().equals("tokenBound")){
						String tempStr;
						while((tempStr=reader.readLine()) != null) {
							// Line format is "id n v1..vn lo1 hi1 lo2 hi2 ...". For example, "3 2
							// a b 0 5 7 9" gives id 3, values [a, b] and bounds [0,5] and [7,9].
							// The trailing numbers must come in pairs, or strs[i+1] throws
							// ArrayIndexOutOfBoundsException.
							String strs[] = tempStr.split(" ");
							int id = Integer.parseInt(strs[0]);
							int valueSize = Integer.parseInt(strs[1]);
							List<String> valueList = new ArrayList<String>();
							for(int i=2; i<valueSize+2; i++) {
								valueList.add(strs[i]);
							}
							List<int[]> valueBound = new ArrayList<int[]>();
							for(int i=valueSize+2; i<strs.length; i+=2) {
								int[] bound = new int[2];
								bound[0] = Integer.parseInt(strs[i]);
								bound[1] = Integer.parseInt(strs[i+1]);
								valueBound.add(bound);
							}
							Token token = new Token(id, valueList, valueBound);
							idTokenMap.put(id, token);
						}
					}
					else if (seedInputFile.getName().equals("tokenList")){
						String tempStr;
						while((tempStr=reader.readLine()) != null) {
							String strs[] = tempStr.split(" ");
							TokenSeq ts = strToTokenSequence(strs);
							// The oracle sees the joined values with a trailing space, exactly as
							// getTokenSeqValue builds them.
							if (ts!=null && oracle.query(getTokenSeqValue(ts))) {
								tokenListExamples.add(ts);
							}
						}
					}
					reader.close();
				}
			}
		}
	}

	/**
	 * Does not clear or reload tokens, so it depends on idTokenMap and tokenListExamples from an
	 * earlier readTokenInfo.
	 */
	public static List<TokenSeq> readTokenSequence(File seedInputDir, OracleUtils.DiscriminativeOracle oracle) throws IOException {
		File[] seedInputFiles = resolveInputFileOrDirectory(seedInputDir);
		List<TokenSeq> examples = new ArrayList<TokenSeq>();
		if (seedInputFiles != null){
			for (File seedInputFile: seedInputFiles){
				if (!seedInputFile.isDirectory()){
					BufferedReader reader = new BufferedReader(new FileReader(seedInputFile));
					if (seedInputFile.getName().equals("tokenList")){
						String tempStr;
						while((tempStr=reader.readLine()) != null) {
							String strs[] = tempStr.split(" ");
							TokenSeq ts= strToTokenSequence(strs);
							// Skips empty lines, rejected sequences and any sequence already in
							// tokenListExamples, so only new accepted sequences are returned.
							if (tokenListExamples.contains(ts) || (ts==null || !oracle.query(getTokenSeqValue(ts)))) {
								continue;
							}
							examples.add(ts);
						}
					}
					reader.close();
				}
			}
		}
		return examples;
	}


	//convert the token id sequence to token sequence according to the token map
	private static TokenSeq strToTokenSequence(String[] strs) {
		// An empty line holds no sequence.
		if (strs.length == 1 && strs[0].isEmpty())
			return null;
		TokenSeq token_seqs = new TokenSeq();
		// Get token sequences
		for(int i=0; i<strs.length; i++){
			// A non-numeric piece, such as the empty string produced by two adjacent spaces,
			// throws NumberFormatException.
			int tId = Integer.parseInt(strs[i]);
			// An id missing from idTokenMap adds null to the sequence.
			token_seqs.add(idTokenMap.get(tId));
			usedToken.add(tId);
		}
		return token_seqs;
	}
		

	//read tokenInfor file into string list
	public static List<String> readTokenInfoToStr(File seedInputDir, OracleUtils.DiscriminativeOracle oracle) 
			throws IOException {
		clear();
        List<String> stringExamples = new ArrayList<String>();
        readTokenInfo(seedInputDir, oracle);
        for (TokenSeq ts : tokenListExamples){
            stringExamples.add(getTokenSeqValue(ts));
        }
        return stringExamples;
	}
	
	
	public static List<TokenSeq> getTrainExamples(){
		return tokenListExamples;
	}
	
	/**
	 * Values "a" and "b" give "a b ", so every value is followed by a single space, including the
	 * last one.
	 */
	public static String getTokenSeqValue(TokenSeq tokenSeq){
		String tokenValue="";
		for (int i=0; i<tokenSeq.length(); i++) {
			tokenValue += tokenSeq.get(i).getValue()+" ";
		}
		return tokenValue;
	}
	
	public static String replaceTokenValue(TokenSeq tokenSeq, Token key, String replaceValue){
		String tokenValue="";
		for (int i=0; i<tokenSeq.length(); i++) {
			// Compares by reference, so only occurrences of that exact Token object are replaced,
			// not tokens that are merely equal to it.
			if(tokenSeq.get(i) == key) {
				tokenValue += replaceValue+" ";
			}
			else {
				tokenValue += tokenSeq.get(i).getValue()+" ";
			}
		}
		return tokenValue;
	}
	
	public static File[] resolveInputFileOrDirectory(File file) throws FileNotFoundException {
		if (file == null)
			return null;
		if (file.isDirectory()){
			File[] files = file.listFiles();
			// Sorting by path makes the reading order fixed, which is what puts "tokenBound"
			// before "tokenList".
			Arrays.sort(files);
			return files;
		}
		if (file.isFile()){
			return new File[] { file };
		}
		throw new FileNotFoundException("Could not find file: " + file);
	}

	/**
	 * Each file's lines are joined with no separator, and the whole text is one candidate string.
	 */
	public static List<String> readValidStringFromDir(String dir, OracleUtils.DiscriminativeOracle oracle) throws IOException {
        List<String> stringExamples = new ArrayList<String>();
        File d = new File(dir);
        File[] files  = resolveInputFileOrDirectory(d);
		for(File seedInputFile:files){
			BufferedReader reader = new BufferedReader(new FileReader(seedInputFile));
			String testStr = "", tempStr;
			while((tempStr=reader.readLine()) != null) {
				testStr += tempStr;
			}
			reader.close();
			if(testStr != null) {
				if (!oracle.query(testStr)){
					// A file whose text the oracle rejects is deleted from disk, so a later run of
					// this method sees only accepted files.
					seedInputFile.delete();
				} else {
					stringExamples.add(testStr);
				}
            }
        }
        return stringExamples;
	}

	public static List<String> readStringFromDir(String dir) throws IOException {
		List<String> stringExamples = new ArrayList<String>();
		File d = new File(dir);
		File[] files  = resolveInputFileOrDirectory(d);
		for(File seedInputFile:files){
			BufferedReader reader = new BufferedReader(new FileReader(seedInputFile));
			String testStr = "", tempStr;
			while((tempStr=reader.readLine()) != null) {
				testStr += tempStr;
			}
			reader.close();
			if(testStr != null) {
				stringExamples.add(testStr);
			}
        }
        return stringExamples;
	}

	public static List<String> readStringFromFile(String fileName) throws IOException {
		List<String> stringExamples = new ArrayList<String>();
		// The path is resolved under the working directory's "glade-fork/test/validStr" folder.
		try (FileReader reader = new FileReader(System.getProperty("user.dir")+"/glade-fork/test/validStr/"+fileName)) {
			BufferedReader bufferedReader = new BufferedReader(reader);
			while(bufferedReader.ready()) {
				String line = bufferedReader.readLine();
				// Blank lines are skipped, and each other line becomes one example.
				if(line.isEmpty()) {
					continue;
				}
				else {
					stringExamples.add(line);
				}
			}
			return stringExamples;
		}
	}

	public static List<String> readValidStringFromFile(String fileName, OracleUtils.DiscriminativeOracle oracle) throws IOException {
		List<String> stringExamples = new ArrayList<String>();
		// Unlike readStringFromFile, fileName is used exactly as given, and rejected lines are
		// dropped without changing the file.
		try (FileReader reader = new FileReader(fileName)) {
			BufferedReader bufferedReader = new BufferedReader(reader);
			while(bufferedReader.ready()) {
				String line = bufferedReader.readLine();
				if(line.isEmpty()) {
					continue;
				} else if (!oracle.query(line)){
					continue;
				}
				else {
					stringExamples.add(line);
				}
			}
			return stringExamples;
		}
	}

	/**
	 * Tokens are concatenated in argument order by reading each sequence's value list directly.
	 */
	public static TokenSeq joinTokenSeqs (TokenSeq... seqs) {
		List<Token> tokens = new ArrayList<Token>();
		for (TokenSeq ts: seqs) {
			tokens.addAll(ts.value);
		}
		return new TokenSeq (tokens);
	}
}
