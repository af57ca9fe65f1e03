/*
 * Runs TestBench end to end on a temporary copy of the shipped jsonmwn training data and Lark
 * check script, then reads back the grammars and pass rates it writes. Before each test the data
 * is copied into ws, and user.dir points there whenever TestBench should read it; user.dir is
 * restored after every test. A grammar is judged by SynthesisUtils.check, which only reads
 * temp.lark in the workspace, so grammars are first copied there. Pass rates come from the last
 * line of the results' time&precision file that has the wanted prefix.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examples.BenchOracle;
import glade.grammar.TokenGeneralize;
import glade.util.SynthesisUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The TestBench modes and public calls, each run as the program runs it, in a workspace made
 * from the shipped data.
 */
public class TestBenchTest {
    /**
     * Space-separated tokens, used to check grammars from the G modes; DSE_EXAMPLE is raw JSON,
     * used for the D modes.
     */
    static final String GADSE_EXAMPLE = "{ \"a\" : [ 1 , 1 ] } ";
    static final String DSE_EXAMPLE = "{\"ab\": [1, 22]}";
    static final BenchOracle.JsonParserMwnormanOracle ORACLE = new BenchOracle.JsonParserMwnormanOracle();

    @TempDir
    Path ws;
    String userDir = System.getProperty("user.dir");

    @BeforeEach
    void workspace() throws IOException {
        // Each run of the program is a JVM of its own; token generalisation stays on after it.
        TokenGeneralize.tokenGeneralize = false;
        // Only the listed files are copied, so any other bench finds no training data in ws.
        copy(Path.of(userDir, "glade-fork"), ws);
        Files.createDirectories(ws.resolve("results"));
    }

    @AfterEach
    void restore() {
        // Tests change user.dir to ws; putting it back keeps later tests from reading a deleted
        // temp directory.
        System.setProperty("user.dir", userDir);
    }

    static void copy(Path from, Path to) throws IOException {
        for (String name : List.of("train_set/jsonmwn/tokenBound", "train_set/jsonmwn/tokenList", "train_set_DSE/jsonmwn", "lark_check.py")) {
            // Files.copy creates no parent directories, and without a replace option it fails if
            // the target exists, which a fresh TempDir rules out.
            Files.createDirectories(to.resolve(name).getParent());
            Files.copy(from.resolve(name), to.resolve(name));
        }
    }

    /**
     * What the workspace's Lark check says of the grammar file on input.
     */
    String lark(Path grammar, String input) throws IOException {
        // REPLACE_EXISTING is needed because check always reads temp.lark, and an earlier run may
        // have left one there.
        Files.copy(grammar, ws.resolve("temp.lark"), StandardCopyOption.REPLACE_EXISTING);
        return SynthesisUtils.check(input, ws.toString());
    }

    static float passRate(Path results, String prefix) throws IOException {
        // The reduce keeps the last matching line, so the newest run wins; orElseThrow fails the
        // test when no line has the prefix.
        String line = Files.readAllLines(results.resolve("time&precision")).stream().filter(l -> l.startsWith(prefix)).reduce((first, last) -> last).orElseThrow();
        // 11 is the length of "PASS RATE: "; for example, "final: PASS RATE: 0.8" gives 0.8.
        return Float.parseFloat(line.substring(line.indexOf("PASS RATE: ") + 11));
    }

    @Test
    void defaultRunOnShippedWorkspace() throws IOException {
        // This test runs against the shipped tree, not ws, and deletes final.lark first so the
        // assertion only passes if the run writes it again.
        Path results = Path.of(userDir, "glade-fork", "results", "jsonmwn");
        new File(results.toFile(), "final.lark").delete();
        // With no arguments, the run is expected to write final.lark and a "final: " line for
        // jsonmwn.
        TestBench.main(new String[0]);
        assertTrue(passRate(results, "final: ") > 0);
        assertEquals("1\n", lark(results.resolve("final.lark"), GADSE_EXAMPLE));
    }

    @ParameterizedTest
    @CsvSource({"0, final.lark, 'final: ', G", "1, token.lark, 'token: ', G", "2, GADSE.lark, 'GADSE ', G",
            "3, DSE.lark, 'DSE ', D", "4, exchange_GADSE.lark, 'exchange_GADSE ', G", "5, exchange_DSE.lark, 'exchange_DSE ', D"})
    void modeWritesGrammarAndPassRate(String mode, String grammar, String prefix, String source) throws IOException {
        // Each mode reads its training data from the ws copy and writes its results there.
        System.setProperty("user.dir", ws.toString());
        TestBench.main(new String[]{"jsonmwn", mode});
        Path results = ws.resolve("results/jsonmwn");
        assertTrue(passRate(results, prefix) > 0);
        // The source column picks which example the grammar must accept: token-spaced for G, raw
        // JSON for D.
        assertEquals("1\n", lark(results.resolve(grammar), source.equals("G") ? GADSE_EXAMPLE : DSE_EXAMPLE));
    }

    @Test
    void wrongBenchEndsTheRunAndWrongModeThrows() throws IOException {
        System.setProperty("user.dir", ws.toString());
        // An unknown bench ends the run quietly without creating a results directory, while mode 9
        // must throw.
        TestBench.main(new String[]{"nosuch", "0"});
        assertFalse(ws.resolve("results/nosuch").toFile().exists());
        assertThrows(RuntimeException.class, () -> TestBench.main(new String[]{"jsonmwn", "9"}));
    }

    @Test
    void missingTrainSetEndsTheRunBeforeAnyPassRate() {
        System.setProperty("user.dir", ws.toString());
        // No uri data is copied, so the run must fail on I/O before it writes any time&precision
        // line.
        assertThrows(IOException.class, () -> TestBench.main(new String[]{"uri", "0"}));
        assertFalse(ws.resolve("results/uri/time&precision").toFile().exists());
    }

    @Test
    void refineTrainSetLogsTheRejectedSequences() throws IOException {
        Path sequences = ws.resolve("test/token_sequences/jsonmwn/tokenList");
        Files.createDirectories(sequences.getParent());
        // Of these three sequences, the test expects only the first to reach tokenList1, with a
        // trailing space added.
        Files.writeString(sequences, "0 6 4 7 1\n2 7 5 7 3\n2 7 5 7\n");
        TestBench.refineTrainSet(ws.toString(), "jsonmwn", ORACLE, ws.resolve("results").toFile());
        assertEquals(List.of("0 6 4 7 1 "), Files.readAllLines(ws.resolve("train_set/jsonmwn/tokenList1")));
        // refineTrainSet leaves its grammar in ws/temp.lark, so check can read it with no copy
        // step.
        assertEquals("1\n", SynthesisUtils.check("0 6 4 7 1 ", ws.toString()));
    }

    @Test
    void filterTrainSetPrintsTheQuickGrammar() throws IOException {
        Path sequences = ws.resolve("test/token_sequences/jsonmwn");
        Files.createDirectories(sequences);
        Files.copy(ws.resolve("train_set/jsonmwn/tokenBound"), sequences.resolve("tokenBound"));
        // Trained on a sequence with three 5 7 repeats, the grammar must accept four repeats and
        // reject a shorter form that lacks the 7 after 5.
        Files.writeString(sequences.resolve("tokenList"), "2 7 5 7 5 7 3\n");
        TestBench.filterTrainSet(ws.toString(), "jsonmwn", ORACLE);
        assertEquals("1\n", SynthesisUtils.check("2 7 5 7 5 7 5 7 3 ", ws.toString()));
        assertEquals("0\n", SynthesisUtils.check("2 7 5 3 ", ws.toString()));
    }

    @Test
    void precisionOfTestSet() throws IOException {
        Path testSet = ws.resolve("test-set/jsonmwn");
        Files.createDirectories(testSet);
        Files.writeString(testSet.resolve("a"), "[1, 2]");
        // One complete array and one truncated one, so the expected rate is 1 of 2, which is 0.5.
        Files.writeString(testSet.resolve("b"), "[1, ");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The pass rate is only printed, so stdout is captured and restored in finally even if the
        // call throws.
        System.setOut(new PrintStream(out));
        try {
            TestBench.precisonOfTestSet(ws.toString(), "jsonmwn", ORACLE);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("PASS RATE: 0.5", out.toString().trim());
    }

    @Test
    void fuzzExamplesDropRejectedCorpusFiles() throws IOException {
        Path corpus = ws.resolve("test/fuzzingInputs/jsonmwn/corpus");
        Files.createDirectories(corpus);
        Files.writeString(corpus.resolve("a"), "{\"x\": [true, 12]}");
        // A truncated corpus entry that the run is expected to delete, while the complete one
        // stays.
        Files.writeString(corpus.resolve("b"), "{\"x\": [");
        TestBench.learnGrammarFromStr("FUZZ", true, ws.toString(), "jsonmwn", ORACLE, ws.resolve("results").toFile(), 100, false);
        assertFalse(corpus.resolve("b").toFile().exists());
        assertTrue(passRate(ws.resolve("results"), "FUZZ ") > 0);
    }
}
