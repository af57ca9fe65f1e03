/*
 * Runs grammar-learning experiments on one benchmark. main picks a benchmark and a mode. Each mode
 * reads example inputs from files under the result path, synthesizes a grammar with a different
 * learner, samples strings from it, and measures precision as the share of samples the benchmark's
 * oracle accepts. Timing, pass rate and the printed grammar go into a per-benchmark folder under
 * results. The token-based routines call TokenUtils.readTokenInfo before
 * TokenUtils.getTrainExamples, which returns the examples loaded by that read. evalPrecision is
 * the shared scorer.
 */
import examples.BenchOracle;

import glade.grammar.CharTextGrammar;
import glade.grammar.GrammarPrinter;
import glade.grammar.GrammarUtils;
import glade.grammar.NewTokenGrammarPrinter;
import glade.grammar.TextGrammar;
import glade.grammar.TokenGrammarPrinter;
import glade.grammar.TokenGrammarUtils;
import glade.grammar.TokenSeq;
import glade.grammar.enhanceSynthesize.FirstSynthesis;
import glade.grammar.enhanceSynthesize.SecondSynthesis;
import glade.grammar.enhanceSynthesize.TransformerParserTree;
import glade.grammar.fuzz.CharTextGrammarFuzzer;
import glade.grammar.fuzz.GrammarFuzzer;
import glade.grammar.fuzz.TextGrammarFuzzer;
import glade.grammar.fuzz.TokenGrammarFuzzer;
import glade.grammar.synthesize.GrammarSynthesis;
import glade.util.IOUtils;
import glade.util.Log;
import glade.util.MergeNodeUtils;
import glade.util.OracleUtils;
import glade.util.SynthesisUtils;
import glade.util.TokenUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TestBench {

    /**
     * Sampling settings for the string-grammar fuzzer in modes 2 and 3; the values go to
     * GrammarFuzzer.SampleParameters as written.
     */
    public static GrammarFuzzer.SampleParameters getSampleParameters() {
    return new GrammarFuzzer.SampleParameters(new double[]{.2, .2, .2, .4}, 0.8, 0.1, 100);
    }


    /**
     * Parallel to benchNames: the oracle at index i judges inputs for the benchmark named at index
     * i, so both arrays must change together.
     */
    public static OracleUtils.DiscriminativeOracle[] oracles = {
            new BenchOracle.JsonParserOracle(),
            new BenchOracle.SixpathOracle(),
            new BenchOracle.BlinghOracle(),
            new BenchOracle.ClojureOracle(),
            new BenchOracle.FirstOrderOracle(),
            new BenchOracle.JsonParserMwnormanOracle(),
            new BenchOracle.UriOracle(),
            new BenchOracle.ChemnumOracle(),
            new BenchOracle.CurtaOracle()
    };


    /**
     * Names accepted as the first argument; each also names the subfolder read under train_set and
     * written under results.
     */
    public static String[] benchNames = {
            "jsonParser",
            "sixpath",
            "bling",
            "clojure",
            "firstOrder",
            "jsonmwn",
            "uri",
            "chemnum",
            "curta"

    };

    public static void main(String[] args) throws IOException {
        int index = 0;
        String resPath = null;
        int mode = 0;
        // With arguments, args[0] must match a name exactly and args[1] must hold the mode number.
        // The result path is then the working directory itself, not its glade-fork subfolder.
        if (args.length > 0) {
            //args: [bench name] [mode]
            index = -1;
            for (int i = 0; i < benchNames.length; i++) {
                if (benchNames[i].equals(args[0])) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                System.err.println("wrong argument");
                return;
            }
            resPath = System.getProperty("user.dir");
            mode = Integer.parseInt(args[1]);
        } else {
            //default options
            index = 5;
            // Index 5 is jsonmwn, paired with the JsonParserMwnorman oracle.
            resPath = System.getProperty("user.dir") + "/glade-fork";
            mode = 0;
        }

        String testBench = benchNames[index];

        OracleUtils.DiscriminativeOracle oracle = oracles[index];


        File dir = new File(resPath + "/results/" + testBench);
        // mkdir creates only the last folder, so results must already exist under the result path.
        if (!dir.exists()) {
            dir.mkdir();
        }
        // Deletes any earlier file with this name before the run.
        File res = new File(dir, testBench + "_reslut");
        res.delete();

        int seed = 0;
        int numSamples = 1000;
        int maxLen = 1000;
        // Modes 2 and 3 read examples through the GADSE and DSE readers. Modes 4 and 5 use the
        // same readers but run exchange synthesis. Any other value throws.
        switch (mode) {
            //enhance synthesis
            case 0:
                enhanceSynthesis(resPath, testBench, oracle, dir);
                break;
            //token-based
            case 1:
                learnGrammarFromToken(true, resPath, testBench, oracle, dir, numSamples);
                break;
            //GADSE
            case 2:
                learnGrammarFromStr("GADSE", true, resPath, testBench, oracle, dir, numSamples, false);
                break;
            //DSE
            case 3:
                learnGrammarFromStr("DSE", true, resPath, testBench, oracle, dir, numSamples, false);
                break;
            //exchangeMode
            case 4:
                learnGrammarFromStr("GADSE", true, resPath, testBench, oracle, dir, numSamples, true);
                break;
            case 5:
                learnGrammarFromStr("DSE", true, resPath, testBench, oracle, dir, numSamples, true);
                break;
            default:
                throw new RuntimeException("wrong arguments");
        }
    }




    /**
     * Builds a token grammar from the train set, then walks the test token sequences one at a
     * time. Each sequence is checked against the current grammar in temp.lark, and failures are
     * appended to tokenList1 in the train set. Every test example, passing or not, is then added
     * to the trees, and the grammar is rebuilt and rewritten.
     */
    public static void refineTrainSet(String prePath, String benchName, OracleUtils.DiscriminativeOracle oracle, File resultDir) throws IOException {
        List<TokenGrammarUtils.Node> rs = new ArrayList<>();
        try {
            // A read failure ends the run; nothing is learned from a missing train set.
            TokenUtils.readTokenInfo(new File(prePath + "/train_set/" + benchName), oracle);
        } catch (IOException e) {
            throw e;
        }

        List<TokenSeq> tokenExamples = TokenUtils.getTrainExamples();

        for (TokenSeq tk : tokenExamples) {
            // Each example becomes a transformed parse tree. All trees sit under one alternation
            // root, and the merges found across them form the grammar.
            rs.add(TransformerParserTree.getTransform(FirstSynthesis.getNode(tk, oracle), oracle));
        }

        TokenGrammarUtils.MultiAlternationNode root = new TokenGrammarUtils.MultiAlternationNode(new TokenGrammarUtils.NodeData(null, new TokenGrammarUtils.Context()), rs);
        TokenGrammarUtils.NodeMerges merges = SecondSynthesis.getMergesMultiple(rs, oracle);
        MergeNodeUtils mergeNodeUtils = new MergeNodeUtils(root, merges);
        TokenGrammarUtils.Grammar grammar = new TokenGrammarUtils.Grammar(root, merges);


        NewTokenGrammarPrinter printer = new NewTokenGrammarPrinter(grammar, new File(prePath, "temp.lark"));
        printer.setSelectMode(true);


        printer.print();


        int total =0;
        int sum =0;
        List<TokenSeq> testExamples = TokenUtils.readTokenSequence(new File(prePath + "/test/token_sequences/" + benchName), oracle);
        for (int i = 0; i < testExamples.size(); i++) {
            total++;
            // Printed before the check, so it shows counts up to the previous example.
            System.out.println("total:"+total+"; pass: "+sum);
            // Only a check result of exactly "1\n" counts as a pass.
            if (SynthesisUtils.check(testExamples.get(i).getStrForQuickCheck(), prePath).equals("1\n")) {
                sum++;

            } else {
                String s = testExamples.get(i).getStrForQuickCheck();

                IOUtils.appendLineToFile(new File(prePath + "/train_set/" + benchName + "/tokenList1"), s);

            rs.add(TransformerParserTree.getTransform(FirstSynthesis.getNode(testExamples.get(i), oracle), oracle));
            // The grammar is rebuilt from all trees after each addition, so the merge search over
            // every tree runs once per test example.
            root = new TokenGrammarUtils.MultiAlternationNode(new TokenGrammarUtils.NodeData(null, new TokenGrammarUtils.Context()), rs);
           merges = SecondSynthesis.getMergesMultiple(rs, oracle);
            mergeNodeUtils = new MergeNodeUtils(root, merges);
            grammar = new TokenGrammarUtils.Grammar(root, merges);


            printer = new NewTokenGrammarPrinter(grammar, new File(prePath, "temp.lark"));
            printer.setSelectMode(true);
            printer.print();
        }

        }

    }


    public static void enhanceSynthesis(String prePath, String benchName, OracleUtils.DiscriminativeOracle oracle, File resultDir) throws IOException {

        try {
            TokenUtils.readTokenInfo(new File(prePath + "/train_set/" + benchName), oracle);
        } catch (IOException e) {
            throw e;
        }

        List<TokenSeq> tokenExamples = TokenUtils.getTrainExamples();


        // Only the synthesis call is timed; reading and fuzzing fall outside the measured
        // interval.
        long time = System.currentTimeMillis();
        TextGrammar textGrammar = GrammarSynthesis.getGrammarWithEnhanceSynthesis0(tokenExamples, oracle);
        double exec_time = (System.currentTimeMillis() - time) / 1000.0;
        System.out.print("execution time: " + exec_time + " seconds ");

        // The sample count here is fixed at 1000 and does not take a numSamples value.
        TextGrammarFuzzer textGrammarFuzzer = new TextGrammarFuzzer(textGrammar, 0.8, 0.2, 20, 4);
        List<String> samples = textGrammarFuzzer.sample(1000);

        // A List argument selects the List overload of evalPrecision.
        float pass_rate = evalPrecision(samples, new File(resultDir, "time&precision"), 1000, oracle, new File(resultDir, "finalMethodInputs"));
        // time&precision is appended to, so repeated runs add lines rather than replace them.
        IOUtils.appendLineToFile(new File(resultDir, "time&precision"), "final: " + exec_time + " seconds PASS RATE: " + pass_rate);

        // A printing failure is only logged, so the pass rate already written stays.
        try {
            System.out.println("printing grammar...");
            textGrammar.print(new File(resultDir, "final.lark"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as enhanceSynthesis, but with a token grammar and a lazy sampler. Sampling and
     * scoring run together, and only as many strings as numSamples are drawn.
     */
    public static void learnGrammarFromToken(boolean evalPrecision, String prePath, String benchName, OracleUtils.DiscriminativeOracle oracle, File resultDir, int numSamples) throws IOException {

        try {
            TokenUtils.readTokenInfo(new File(prePath + "/train_set/" + benchName), oracle);
        } catch (IOException e) {
            throw e;
        }

        List<TokenSeq> tokenExamples = TokenUtils.getTrainExamples();


        long time = System.currentTimeMillis();
        TokenGrammarUtils.Grammar tokenGrammar = GrammarSynthesis.getGrammarMultipleWithToken(tokenExamples, oracle);
        double exec_time = (System.currentTimeMillis() - time) / 1000.0;
        System.out.print("execution time: " + exec_time + " seconds ");

        if (evalPrecision) {
            // Random(0) fixes the seed, so runs on the same grammar draw the same samples.
            Iterable<String> samples = new TokenGrammarFuzzer.GrammarSampler(tokenGrammar, new TokenGrammarFuzzer.SampleParameters(new double[]{.2, .2, .2, .4}, 0.8, 50), new Random(0));
            float pass_rate = evalPrecision(samples, new File(resultDir, "time&precision"), numSamples, oracle, new File(resultDir, "tokenMethodInputs"));
            IOUtils.appendLineToFile(new File(resultDir, "time&precision"), "token: " + exec_time + " seconds PASS RATE: " + pass_rate);
        }


        File grammarFile = new File(resultDir, "token.lark");
        TokenGrammarPrinter printer = new TokenGrammarPrinter(tokenGrammar, grammarFile);
        try {
            System.out.println("printing grammar...");
            printer.print();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    public static void learnGrammarFromStr(String testGenerationName,
                                           boolean evalPrecision,
                                           String prePath,
                                           String benchName,
                                           OracleUtils.DiscriminativeOracle oracle,
                                           File resultDir,
                                           int numSamples, boolean exchangeMode) throws IOException {

        // The null value can only remain on the unknown-name branch, which exits before the list
        // is used.
        List<String> stringExamples = null;

        // The generation name picks the example source: token files turned into strings, valid
        // strings from train_set_DSE, or a fuzzing corpus. The name also prefixes the output file
        // names.
        if (testGenerationName.equals("GADSE")) {
            stringExamples = TokenUtils.readTokenInfoToStr(new File(prePath + "/train_set/" + benchName), oracle);
        } else if (testGenerationName.equals("DSE")) {
            stringExamples = TokenUtils.readValidStringFromFile(prePath + "/train_set_DSE/" + benchName, oracle);
        } else if (testGenerationName.equals("FUZZ")) {
            stringExamples = TokenUtils.readValidStringFromDir(prePath + "/test/fuzzingInputs/" + benchName + "/corpus", oracle);
        } else {
            System.out.println("required [GADSE|DSE|FUZZ] ");
            // Exits with status 0, ending the whole program.
            System.exit(0);
        }

        long time = System.currentTimeMillis();
        if (exchangeMode) {
            CharTextGrammar exchangeGrammar = GrammarSynthesis.getGrammarFromExchange1(stringExamples, oracle);
            double exec_time = (System.currentTimeMillis() - time) / 1000.0;
            System.out.print("execution time: " + exec_time + " seconds ");
            // Exchange grammars are always sampled 1000 times and scored against
            // finalMethodInputs, the same file name enhanceSynthesis uses.
            CharTextGrammarFuzzer charTextGrammarFuzzer = new CharTextGrammarFuzzer(exchangeGrammar, 0.8, 0.8, 10, 4);
            List<String> samples = charTextGrammarFuzzer.sample(1000);
            float pass_rate = evalPrecision(samples, new File(resultDir, "time&precision"), 1000, oracle, new File(resultDir, "finalMethodInputs"));
            IOUtils.appendLineToFile(new File(resultDir, "time&precision"), "exchange_" + testGenerationName + " " + exec_time + " seconds PASS RATE: " + pass_rate);
            File grammarFile = new File(resultDir, "exchange_" + testGenerationName + ".lark");
            try {
                System.out.println("printing grammar...");
                exchangeGrammar.print(grammarFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            GrammarUtils.Grammar strGrammar = GrammarSynthesis.getGrammarMultiple(stringExamples, oracle);

            double exec_time = (System.currentTimeMillis() - time) / 1000.0;

            // For DSE, the grammar goes to DSE.lark and the scored inputs file is DSEInputs.
            File grammarFile = new File(resultDir, testGenerationName + ".lark");

            System.out.print("execution time: " + exec_time + " seconds ");
            if (evalPrecision) {
                GrammarFuzzer.SampleParameters sampleParams = getSampleParameters();

                Iterable<String> samples = new GrammarFuzzer.GrammarSampler(strGrammar, sampleParams, new Random(0));

                float pass_rate = evalPrecision(samples, new File(resultDir, "time&precision"), numSamples, oracle, new File(resultDir, testGenerationName + "Inputs"));
                IOUtils.appendLineToFile(new File(resultDir, "time&precision"), testGenerationName + " " + exec_time + " seconds PASS RATE: " + pass_rate);
            }

            GrammarPrinter printer = new GrammarPrinter(strGrammar, grammarFile);
            try {
                System.out.println("printing grammar...");

                printer.print();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads at most numSamples strings and returns passes divided by numSamples, not by the number
     * read. For example, with numSamples 1000 and a sampler yielding 800 strings of which 600
     * pass, the result is 0.6. With numSamples 0, one sample is still queried and the result is
     * NaN or Infinity. savedInput is deleted first.
     */
    public static float evalPrecision(Iterable<String> samples, File savePrecision, int numSamples, OracleUtils.DiscriminativeOracle oracle, File savedInput) {
        int pass = 0;
        int count = 0;

        savedInput.delete();

        for (String sample : samples) {
            Log.info("SAMPLE: " + sample);


            if (oracle.query(sample)) {
                Log.info("PASS");
                pass++;
            } else {
                Log.info("FAIL");
            }
            Log.info("");

            // The counter is checked after the query, so the numSamples-th sample is scored before
            // the loop stops.
            if (++count >= numSamples) {
                break;
            }
        }
        System.out.println("PASS RATE: " + (float) pass / numSamples);
        return (float) pass / numSamples;
    }

    /**
     * Same rules as the Iterable overload. Duplicates count separately in the rate.
     */
    public static float evalPrecision(List<String> samples, File savePrecision, int numSamples, OracleUtils.DiscriminativeOracle oracle, File savedInput) {
        // Java picks this overload for List arguments, as in enhanceSynthesis and exchange mode.
        int pass = 0;
        int count = 0;

        savedInput.delete();

        for (String sample : samples) {
            Log.info("SAMPLE: " + sample);

            if (oracle.query(sample)) {
                Log.info("PASS");
                pass++;
            } else {
                Log.info("FAIL");
            }
            Log.info("");

            if (++count >= numSamples) {
                break;
            }
        }

        System.out.println("PASS RATE: " + (float) pass / numSamples);
        return (float) pass / numSamples;
    }

    /**
     * Scores every string from the test-set folder and prints passes over the number read; an
     * empty folder prints NaN.
     */
    public static void precisonOfTestSet(String prePath, String benchName, OracleUtils.DiscriminativeOracle oracle) throws IOException {
        int pass = 0;
        int count = 0;

        List<String> stringExamples = TokenUtils.readStringFromDir(prePath + "/test-set/" + benchName);
        for (String s : stringExamples) {
            if (oracle.query(s)) {
                pass++;
            }
            count++;
        }
        System.out.println("PASS RATE: " + (float) pass / count);
    }

    /**
     * Loads token info from the test token sequences instead of the train set. The resulting
     * examples then go to SynthesisUtils.quickGetGrammar with the path and benchmark name.
     */
    public static void filterTrainSet(String prePath, String benchName, OracleUtils.DiscriminativeOracle oracle) throws IOException {

        try {
            TokenUtils.readTokenInfo(new File(prePath + "/test/token_sequences/" + benchName), oracle);
        } catch (IOException e) {
            throw e;
        }

        List<TokenSeq> tokenExamples = TokenUtils.getTrainExamples();
        SynthesisUtils.quickGetGrammar(tokenExamples, oracle, prePath, benchName);

    }

}
