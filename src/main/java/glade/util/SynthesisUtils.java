/*
 * Links grammar synthesis to an external Lark checker through one shared file: quickGetGrammar
 * writes prePath/temp.lark, and check runs a Python script against it. Synthesis turns each
 * example into a transformed tree and joins the trees under one alternation root. It then computes
 * merges across them and loads both into MergeNodeUtils before printing, because the printer reads
 * those static maps. check judges whichever grammar was last written to that path.
 */
package glade.util;

import glade.grammar.NewTokenGrammarPrinter;
import glade.grammar.TokenGrammarUtils;
import glade.grammar.TokenSeq;
import glade.grammar.enhanceSynthesize.FirstSynthesis;
import glade.grammar.enhanceSynthesize.SecondSynthesis;
import glade.grammar.enhanceSynthesize.TransformerParserTree;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SynthesisUtils {

	/**
	 * Builds the grammar as TestBench.refineTrainSet does and prints it in select mode to
	 * prePath/temp.lark.
	 */
	public static void quickGetGrammar(List<TokenSeq> examples, OracleUtils.DiscriminativeOracle oracle, String prePath, String benchName) {
		List<TokenGrammarUtils.Node> roots = new ArrayList<>();
		for (TokenSeq example : examples) {
			roots.add(TransformerParserTree.getTransform(FirstSynthesis.getNode(example, oracle), oracle));
		}
		TokenGrammarUtils.MultiAlternationNode root = new TokenGrammarUtils.MultiAlternationNode(new TokenGrammarUtils.NodeData(null, new TokenGrammarUtils.Context()), roots);
		TokenGrammarUtils.NodeMerges merges = SecondSynthesis.getMergesMultiple(roots, oracle);
		// The object is discarded; the constructor only fills MergeNodeUtils' static state, which
		// must be set before print runs.
		new MergeNodeUtils(root, merges);
		NewTokenGrammarPrinter printer = new NewTokenGrammarPrinter(new TokenGrammarUtils.Grammar(root, merges), new File(prePath, "temp.lark"));
		printer.setSelectMode(true);
		// An I/O failure is only printed and the method still returns normally, so temp.lark may
		// then be missing or left from an earlier run.
		try {
			printer.print();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the Lark check script of prePath on prePath/temp.lark and input; returns what it
	 * printed: "1\n" when the grammar parses the input, "0\n" otherwise.
	 */
	public static String check(String input, String prePath) throws IOException {
		// The input goes in as one process argument, so spaces inside it do not split it into
		// several.
		Process process = new ProcessBuilder("/usr/bin/python3", prePath + "/lark_check.py", prePath + "/temp.lark", input).start();
		// Reading all of stdout before waitFor keeps the child from blocking on a full output
		// pipe; stderr is not read.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			// The interrupt is wrapped so that callers deal with a single checked exception type.
			throw new IOException(e);
		}
		return output;
	}
}
