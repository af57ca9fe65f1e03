/*
 * Runs the programs beside TestBench and the oracles directly, then checks what they print or
 * write. Tests that read files build them under ws, point user.dir there and restore it after each
 * test. The stdout helper captures System.out around a call that may throw and always puts the
 * original stream back. The JSON check runs in a child JVM with the same classpath, so its exit
 * status can be asserted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examples.BenchOracle;
import examples.MotiExample;
import examples.MotiExampleV2;
import examples.MotiExampleV4;
import glade.util.OracleUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The programs beside TestBench: Compute, process, the JSON file check, the toy parsers and the oracles.
 */
public class ToolsTest {
    @TempDir
    Path ws;
    String userDir = System.getProperty("user.dir");

    @AfterEach
    void restore() {
        System.setProperty("user.dir", userDir);
    }

    static String stdout(ThrowingRunnable run) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out));
        try {
            run.run();
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    /**
     * Runnable cannot throw checked exceptions, which the wrapped main methods declare.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    void computePrintsTheF1Summary() throws Exception {
        Files.createDirectories(ws.resolve("glade-fork"));
        // Thirty rows of 0.5 and 1.0 and thirty of 1.0 and 1.0; the harmonic mean of 0.5 and 1.0
        // is 2·0.5·1.0/1.5 = 2/3, the value asserted for the second printed line.
        Files.writeString(ws.resolve("glade-fork/res0"), "0.5\t1.0\n".repeat(30) + "1.0\t1.0\n".repeat(30));
        System.setProperty("user.dir", ws.toString());
        List<String> lines = stdout(() -> Compute.main(new String[0])).lines().toList();
        assertEquals(2 / 3.0, Double.parseDouble(lines.get(1)), 1e-9);
        assertEquals(List.of("finished", "1.00", "1.00", "0.67", "0.67", "0.67"), List.of(lines.get(0), lines.get(2), lines.get(3), lines.get(4), lines.get(5), lines.get(6)));
        // Zero precision and zero recall must give 0.0, not the NaN that 0/0 would produce.
        assertEquals(0.0, Compute.computeF1(0.0, 0.0));
        // For {1, 3} the mean is 2 and sqrt(((1−2)² + (3−2)²)/2) = 1, so the asserted result is
        // the population deviation, also printed in the LaTeX form shown.
        assertEquals(" & $2.00 \\pm 1.00$ ", stdout(() -> assertEquals(1.0, Compute.computeStdeva(List.of(1.0, 3.0)))));
        List<Double> records = new java.util.ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Ten copies of a six-value pattern, sixty records in all; the expected printed result
            // is 1.5.
            records.addAll(List.of(0.0, 2.0, 3.0, 0.0, 0.0, 0.0));
        }
        assertEquals("1.5", stdout(() -> Compute.computeAverage(records)));
    }

    @Test
    void processWritesInputsWithTime() throws Exception {
        // Every bench and method corpus directory must exist for process.main to finish.
        for (String bench : process.benchNames) {
            for (String method : process.methods) {
                Files.createDirectories(ws.resolve("glade-fork/test/fuzzingInputs/" + bench + method + "/corpus"));
            }
        }
        Files.createDirectories(ws.resolve("glade-fork/results"));
        Path corpus = ws.resolve("glade-fork/test/fuzzingInputs/chemnums_Token/corpus");
        Files.writeString(corpus.resolve("a"), "di deca");
        Files.writeString(corpus.resolve("b"), "deca di");
        Files.writeString(corpus.resolve("c"), "tri");
        System.setProperty("user.dir", ws.toString());
        process.main(new String[0]);
        // Files a and c are expected to be kept with times 1.0 and 2.0, and b to be removed; the
        // oracle test below also expects ChemnumOracle to reject "deca di".
        assertEquals(List.of("1.0\tdi deca", "2.0\ttri"), Files.readAllLines(ws.resolve("glade-fork/results/chemnum/s_TokenInputWithTime")));
        assertFalse(corpus.resolve("b").toFile().exists());
    }

    static int testJsonparser(Path file) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // waitFor returns the child's exit status, the value the test compares.
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "test.TestJsonparser", file.toString()).start().waitFor();
    }

    @Test
    void testJsonparserExitStatus() throws Exception {
        // The good file spans a line break; the bad one closes the array with a brace, and the
        // expected statuses are 0 and 1.
        Files.writeString(ws.resolve("good.json"), "{\"a\": [1,\n 2]}\n");
        Files.writeString(ws.resolve("bad.json"), "{\"a\": [1, 2}\n");
        assertEquals(0, testJsonparser(ws.resolve("good.json")));
        assertEquals(1, testJsonparser(ws.resolve("bad.json")));
    }

    @Test
    void toyParsers() throws Exception {
        MotiExample.main(new String[0]);
        // MotiExampleV2's main is expected to throw, while the other two must finish.
        assertThrows(Exception.class, () -> MotiExampleV2.main(new String[0]));
        MotiExampleV4.main(new String[0]);
        // Map.of gives no iteration order, which does not matter here because each case is checked
        // on its own.
        Map<OracleUtils.DiscriminativeOracle, List<String>> cases = Map.of(
                new MotiExample.TestOracle(), List.of("12 + 13 * c", "c + 12"),
                new MotiExampleV2.TestOracle(), List.of("<x>AB<x>", "<x>:<a@"),
                new BenchOracle.MotiExampleV4Oracle(), List.of("((a+1))", "(1+1"));
        cases.forEach((oracle, io) -> {
            // The input string is the failure message, so a failing case names itself.
            assertTrue(oracle.query(io.get(0)), io.get(0));
            assertFalse(oracle.query(io.get(1)), io.get(1));
        });
    }

    @Test
    void benchOraclesAcceptTheirLanguageAndRejectBrokenInput() {
        // Map.of takes at most ten key-value pairs, and there are seventeen here; LinkedHashMap
        // also keeps failures in the listed order.
        Map<OracleUtils.DiscriminativeOracle, List<String>> cases = new java.util.LinkedHashMap<>();
        cases.put(new BenchOracle.ClojureOracle(), List.of("( def x 1 ) [ 1 2 ]", "( def x"));
        cases.put(new BenchOracle.AejccOracle(), List.of("{ + 1 { - 2 3 } }", "{ + 1 }"));
        cases.put(new BenchOracle.JsonParserOracle(), List.of("{ \"a\" : [ 1 , 2 ] }", "[ 1 , ]"));
        cases.put(new BenchOracle.J2LatexOracle(), List.of("int main ( ) { int x ; x = 1 ; while ( x < 3 ) { x = x + 1 ; } return x ; }", "int main ( ) { x = ; }"));
        cases.put(new BenchOracle.FastjsonOracle(), List.of("{ \"a\" : [ 1 , 2 ] }", "{ \"a\" : "));
        cases.put(new BenchOracle.HtmlParserOracle(), List.of("<p> hi </p>", "<p> hi"));
        cases.put(new BenchOracle.SixpathOracle(), List.of("/ a / b [ 1 ]", "/ a ["));
        cases.put(new BenchOracle.BlinghOracle(), List.of("x == 1 && ! ( y < 2 )", "x == 1 &&"));
        cases.put(new BenchOracle.CalculatorOracle(), List.of("1 + 2 * ( 3 - 4 )", "1 + * 2"));
        cases.put(new BenchOracle.UriOracle(), List.of("http://a.b/c?d=e", "http://a b/%"));
        // SqlOracle has two rejected inputs, which the subList from index 1 checks one by one.
        cases.put(new BenchOracle.SqlOracle(), List.of("SELECT a FROM t WHERE b = 1", "SELECT FROM", "SELECT 1; ((( garbage"));
        cases.put(new BenchOracle.JsonParserMwnormanOracle(), List.of("[ true , { \"b\" : 3 } ]", "[ true ] ]"));
        cases.put(new BenchOracle.JsonRaupachzOracle(), List.of("[ null ]", "[ nul ]"));
        cases.put(new BenchOracle.FirstOrderOracle(), List.of("forall x . P ( x ) -> Q ( x )", "forall x P"));
        cases.put(new BenchOracle.CurtaOracle(), List.of("a = 1 + f ( 2 , 3 ) ;", "a = 1 +"));
        cases.put(new BenchOracle.ChemnumOracle(), List.of("di deca hecta", "deca di"));
        cases.put(new BenchOracle.DtdOracle(), List.of("<!ELEMENT r ( #PCDATA ) >", "<!ELEMENT r"));
        cases.forEach((oracle, io) -> {
            assertTrue(oracle.query(io.get(0)), oracle.getClass().getSimpleName());
            io.subList(1, io.size()).forEach(rejected -> assertFalse(oracle.query(rejected), oracle.getClass().getSimpleName()));
        });
    }
}
