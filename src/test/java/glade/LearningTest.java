/*
 * Tests the grammar learner through JUnit. They cover character-level synthesis from examples and
 * a regex oracle, the token-level path that reads token files from a temporary directory, the
 * exchange grammar built from nonterminals, the Lark printers, and the samplers. Several of these
 * classes keep static state (TokenGeneralize.tokenGeneralize, TokenGeneralize.curToken and the
 * TokenUtils tables), so tests reset what they rely on: the BeforeEach hook turns generalisation
 * off, and some tests call TokenUtils.clear first. The Lark checks copy glade-fork/lark_check.py,
 * resolved from the working directory, next to the printed temp.lark and pass that directory to
 * SynthesisUtils.check, which answers "1\n" for accepted input and "0\n" for rejected input.
 */
package glade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examples.BenchOracle;
import glade.grammar.CharTextGrammar;
import glade.grammar.GrammarPrinter;
import glade.grammar.GrammarUtils;
import glade.grammar.NewGrammarPrinter;
import glade.grammar.TextGrammar;
import glade.grammar.Token;
import glade.grammar.TokenGeneralize;
import glade.grammar.TokenGrammarPrinter;
import glade.grammar.TokenGrammarUtils;
import glade.grammar.TokenSeq;
import glade.grammar.enhanceSynthesize.FirstSynthesis;
import glade.grammar.enhanceSynthesize.SecondSynthesis;
import glade.grammar.fuzz.CharTextGrammarFuzzer;
import glade.grammar.fuzz.GrammarFuzzer;
import glade.grammar.synthesize.GrammarSynthesis;
import glade.util.MergeNodeUtils;
import glade.util.OracleUtils;
import glade.util.SynthesisUtils;
import glade.util.TokenUtils;
import glade.util.refineMergeUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that learning rests on: repetitions and alternations, characters, merges, grouping,
 * reading and sampling.
 */
public class LearningTest {
    /**
     * JUnit gives each test its own fresh directory, so token files, the copied script and
     * temp.lark from one test are never seen by another.
     */
    @TempDir
    Path ws;

    @BeforeEach
    void stringChecks() {
        // The printer test sets this static flag to true, and test order is not fixed, so it is
        // reset before every test to keep that setting from reaching the character-level tests.
        TokenGeneralize.tokenGeneralize = false;
    }

    /**
     * String.matches anchors both ends, so the oracle accepts only whole matches: "abc" passes
     * "(ab)*c" but "abcx" does not.
     */
    static OracleUtils.DiscriminativeOracle regex(String regex) {
        return query -> query.matches(regex);
    }

    /**
     * The learned root holds one child per example, in example order (the merge test reads
     * children 0 and 1 for two examples), so child 0 is the subtree for this single example.
     */
    static GrammarUtils.Node learn(String example, OracleUtils.DiscriminativeOracle oracle) {
        return GrammarSynthesis.getGrammarMultiple(List.of(example), oracle).node.getChildren().get(0);
    }

    @Test
    void learningFindsRepetitionsAndAlternations() {
        GrammarUtils.RepetitionNode repetition = assertInstanceOf(GrammarUtils.RepetitionNode.class, learn("abc", regex("(ab)*c")));
        assertEquals(List.of("", "ab", "c"), List.of(repetition.start.getData().example, repetition.rep.getData().example, repetition.end.getData().example));
        assertInstanceOf(GrammarUtils.ConstantNode.class, repetition.rep);
        // Under [ab]*c the single characters a and b can each repeat on their own, so the repeated
        // part becomes a two-way alternation instead of the constant "ab" found above.
        repetition = assertInstanceOf(GrammarUtils.RepetitionNode.class, learn("abc", regex("[ab]*c")));
        GrammarUtils.MultiAlternationNode alternation = assertInstanceOf(GrammarUtils.MultiAlternationNode.class, repetition.rep);
        assertEquals(2, alternation.getChildren().size());
    }

    @Test
    void charactersGeneralizeEachPosition() {
        // Every character the oracle accepts at a position is kept: 26 letters at the first
        // position and 10 digits at the second.
        GrammarUtils.MultiConstantNode constant = assertInstanceOf(GrammarUtils.MultiConstantNode.class, learn("a1", regex("[a-z][0-9]")));
        assertEquals(List.of(26, 10), List.of(constant.characterOptions.get(0).size(), constant.characterOptions.get(1).size()));
        // Under the literal regex "ab" no other character passes at either position, so no classes
        // are formed and the node stays a plain constant.
        assertInstanceOf(GrammarUtils.ConstantNode.class, learn("ab", regex("ab")));
    }

    @Test
    void mergesJoinRepetitionsThatPassInEachOthersContext() throws IOException {
        // The repeated parts "a" and "b" of the two examples can stand in each other's place ("bc"
        // and "ac" both match [ab]*c), so the merges must relate them.
        GrammarUtils.Grammar grammar = GrammarSynthesis.getGrammarMultiple(List.of("ac", "bc"), regex("[ab]*c"));
        GrammarUtils.Node a = ((GrammarUtils.RepetitionNode) grammar.node.getChildren().get(0)).rep;
        GrammarUtils.Node b = ((GrammarUtils.RepetitionNode) grammar.node.getChildren().get(1)).rep;
        assertTrue(grammar.merges.contains(a, b));
        // Here swapping fails: putting "b" into "ac" gives "bc", which neither a*c nor b*d
        // accepts, so no merge may be recorded.
        grammar = GrammarSynthesis.getGrammarMultiple(List.of("ac", "bd"), regex("a*c|b*d"));
        assertTrue(grammar.merges.keySet().isEmpty());

        // The same merge question at token level: the files are written into ws, and readTokenInfo
        // fills the static tables that getTrainExamples then reads.
        Files.writeString(ws.resolve("tokenBound"), "0 1 a 97 97\n1 1 b 98 98\n2 1 c 99 99\n");
        Files.writeString(ws.resolve("tokenList"), "0 2\n1 2\n");
        // Each token's value is followed by a space, so the two sequences spell "a c " and "b c ",
        // and both languages are written with trailing spaces to match.
        for (String language : List.of("([ab] )*c ", "(a )*c |(b )*c ")) {
            TokenUtils.readTokenInfo(ws.toFile(), regex(language));
            List<TokenGrammarUtils.Node> roots = new ArrayList<>();
            for (TokenSeq example : TokenUtils.getTrainExamples()) {
                roots.add(FirstSynthesis.getNode(example, regex(language)));
            }
            TokenGrammarUtils.NodeMerges merges = SecondSynthesis.getMergesMultiple(roots, regex(language));
            // A merge is expected only for the first language: it accepts a mix such as "a b c ",
            // while the second keeps a and b in separate branches and rejects that mix.
            assertEquals(language.startsWith("(["), merges.contains(((TokenGrammarUtils.RepetitionNode) roots.get(0)).rep, ((TokenGrammarUtils.RepetitionNode) roots.get(1)).rep));
        }
    }

    @Test
    void exchangeMakesARecursiveRuleAndEquivalentsShareANonterminal() throws IOException {
        // Accepting three levels of parentheses when trained on one level needs a recursive rule,
        // and rejecting "((1+1)" shows the nesting stays balanced.
        CharTextGrammar grammar = GrammarSynthesis.getGrammarFromExchange1(List.of("(1+1)"), new BenchOracle.MotiExampleV4Oracle());
        Files.copy(Path.of("glade-fork", "lark_check.py"), ws.resolve("lark_check.py"));
        grammar.print(ws.resolve("temp.lark").toFile());
        assertEquals("1\n", SynthesisUtils.check("(((1+1)))", ws.toString()));
        assertEquals("0\n", SynthesisUtils.check("((1+1)", ws.toString()));

        grammar = GrammarSynthesis.getGrammarFromExchange1(List.of("ac", "bc"), regex("[ab]*c"));
        List<GrammarUtils.Node> roots = grammar.getStartRule().nodes.get(0).getChildren();
        // assertSame requires the very same NonTerminal object: interchangeable repeated parts
        // must map to one shared nonterminal, not to two equal ones.
        assertSame(CharTextGrammar.node2NonTerminal(((GrammarUtils.RepetitionNode) roots.get(0)).rep),
                CharTextGrammar.node2NonTerminal(((GrammarUtils.RepetitionNode) roots.get(1)).rep));
    }

    @Test
    void tokenInfoIsReadAndFilteredByTheOracle() throws IOException {
        // The third token line lists three examples, 1, 23 and 456, and the token list spells id 0
        // as "[", id 1 as "]" and id 2 as that third token.
        Files.writeString(ws.resolve("tokenBound"), "0 1 [ 91 91\n1 1 ] 93 93\n2 3 1 23 456 48 57 48 57\n");
        Files.writeString(ws.resolve("tokenList"), "0 2 1\n0 2\n");
        OracleUtils.DiscriminativeOracle json = new BenchOracle.JsonParserMwnormanOracle();
        // Lines the oracle rejects are dropped: "0 2 1" spells "[ 1 ] ", which is valid JSON,
        // while "0 2" spells "[ 1 ", which is not.
        TokenUtils.readTokenInfo(ws.toFile(), json);
        assertEquals(List.of("[ 1 ] "), TokenUtils.getTrainExamples().stream().map(TokenUtils::getTokenSeqValue).toList());
        // All three ids occur in the one kept sequence "0 2 1".
        assertEquals(Set.of(0, 1, 2), TokenUtils.usedToken);
        assertEquals(List.of("1", "23", "456"), TokenUtils.idTokenMap.get(2).tokenListExamples);
        // The quick-check string spells a sequence by token ids, each followed by a space, instead
        // of by token values.
        assertEquals("0 2 1 ", TokenUtils.getTrainExamples().get(0).getStrForQuickCheck());

        // The list is reread with the same oracle; for example, "0 0" spells "[ [ ", which is
        // rejected.
        Files.writeString(ws.resolve("tokenList"), "0 2 1\n0 1\n0 0\n");
        List<TokenSeq> sequences = TokenUtils.readTokenSequence(ws.toFile(), json);
        assertEquals(List.of("[ ] "), sequences.stream().map(TokenSeq::toString).toList());
    }

    @Test
    void tokensWithOneValueOrFixedBoundsAreNotGeneralized() {
        // Building a Token records into static TokenUtils tables, so they are cleared first to
        // keep earlier tests' entries out of the lookups below.
        TokenUtils.clear();
        int[] fixed = {97, 97};
        int[] range = {97, 122};
        // With only one example there is nothing to generalise, and the string is recorded in
        // ignoredStrings under the token's id, 0.
        assertTrue(new Token(0, List.of("x"), List.of(range, range)).ignoreGeneralToken);
        assertEquals(0, TokenUtils.ignoredStrings.get("x"));
        // Three examples, but a single bound whose two ends are equal leaves nothing to widen, so
        // this token is not generalised either.
        assertTrue(new Token(1, List.of("ab", "ac", "ad"), List.<int[]>of(fixed)).ignoreGeneralToken);
        // The assertion after this line requires at least the characters a, q and r from these
        // ignored tokens' examples to be in ignoredChars.
        assertTrue(new Token(2, List.of("qa", "rb"), List.<int[]>of(range)).ignoreGeneralToken);
        assertTrue(TokenUtils.ignoredChars.containsAll(Set.of('a', 'q', 'r')));
        List<String> digits = new ArrayList<>();
        // Twelve one-letter examples, a to l; the token keeps 10 of them, and its value is the
        // first one, "a".
        for (int i = 0; i < 12; i++) {
            digits.add("" + (char) ('a' + i));
        }
        Token token = new Token(3, digits, List.of(range, range));
        assertFalse(token.ignoreGeneralToken);
        assertEquals(10, token.tokenListExamples.size());
        assertEquals("a", token.getValue());
        // With only three examples, all are kept, the 60-character one included, unlike the twelve
        // above that were cut to 10.
        assertEquals(3, new Token(4, List.of("x".repeat(60), "y", "z"), List.of(range, range)).tokenListExamples.size());
    }

    @Test
    void nonterminalsKeepEveryAlternativeAndMergeWithTheUnnamedRoot() {
        GrammarUtils.Context context = new GrammarUtils.Context();
        List<GrammarUtils.Node> xyz = new ArrayList<>();
        for (String example : List.of("x", "y", "z")) {
            xyz.add(new GrammarUtils.ConstantNode(new GrammarUtils.NodeData(example, context)));
        }
        GrammarUtils.Node alternation = new GrammarUtils.MultiAlternationNode(new GrammarUtils.NodeData("xyz", context), xyz);
        // refineMerge runs with an empty merge set before the nonterminals below group the
        // children by hand.
        refineMergeUtils.refineMerge(alternation, new GrammarUtils.NodeMerges());
        // The id-only nonterminal holds a node with children; two of them share a nonterminal.
        CharTextGrammar.NonTerminal start = new CharTextGrammar.NonTerminal(0);
        start.addEquivalentNode(alternation);
        CharTextGrammar.NonTerminal xy = new CharTextGrammar.NonTerminal(1, xyz.get(0));
        xy.addEquivalentNode(xyz.get(1));
        // Building the grammar fills in the rules: x and y share n1, so the alternation's three
        // children give only two names in the start's rule, n1 and n2.
        new CharTextGrammar(new ArrayList<>(List.of(start, xy, new CharTextGrammar.NonTerminal(2, xyz.get(2)))));
        assertEquals(List.of("n1", "n2"), start.rules.get(0).getStringRule());

        // The same grouping with the token-level classes, where three empty joint nodes take the
        // place of x, y and z.
        TokenGrammarUtils.Context tokenContext = new TokenGrammarUtils.Context();
        List<TokenGrammarUtils.Node> joints = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            joints.add(new TokenGrammarUtils.JointNode(new TokenGrammarUtils.NodeData(new TokenSeq(), tokenContext), new ArrayList<>()));
        }
        TokenGrammarUtils.Node tokenAlternation = new TokenGrammarUtils.MultiAlternationNode(new TokenGrammarUtils.NodeData(new TokenSeq(), tokenContext), joints);
        // Built only for its effect on the tree; the object itself is discarded.
        new MergeNodeUtils(tokenAlternation, new TokenGrammarUtils.NodeMerges());
        TextGrammar.NonTerminal tokenStart = new TextGrammar.NonTerminal(0);
        tokenStart.addEquivalentNode(tokenAlternation);
        TextGrammar.NonTerminal first = new TextGrammar.NonTerminal(1, joints.get(0));
        first.addEquivalentNode(joints.get(1));
        new TextGrammar(new ArrayList<>(List.of(tokenStart, first, new TextGrammar.NonTerminal(2, joints.get(2)))));
        assertEquals(List.of("n1", "n2"), tokenStart.rules.get(0).getStringRule());

        GrammarUtils.NodeMerges merges = new GrammarUtils.NodeMerges();
        // A root with null example data and a single child: once the two are recorded as a merge,
        // refineMerge must treat them as equivalent.
        GrammarUtils.Node root = new GrammarUtils.MultiAlternationNode(new GrammarUtils.NodeData(null, context), List.of(xyz.get(0)));
        merges.add(root, xyz.get(0));
        refineMergeUtils.refineMerge(root, merges);
        assertTrue(refineMergeUtils.isEquivalentNode(root, xyz.get(0)));
    }

    @Test
    void printersWriteDistinctNamesAndLiterals() throws IOException {
        assertEquals("a\\n\\u0436", TokenGrammarPrinter.toHexString("a\n\u0436"));

        // A printer made later in the run keeps the character classes of the ones before it.
        Files.copy(Path.of("glade-fork", "lark_check.py"), ws.resolve("lark_check.py"));
        File grammarFile = ws.resolve("temp.lark").toFile();
        GrammarUtils.Grammar first = GrammarSynthesis.getGrammarMultiple(List.of("aceg"), regex("[ab][cd][ef][gh]"));
        GrammarUtils.Grammar second = GrammarSynthesis.getGrammarMultiple(List.of("g", "ac", "ikm"), regex("[gh]|[ab][cd]|[ij][kl][mn]"));
        // Constructed and never printed: only what its construction leaves behind matters to the
        // printer made next.
        new GrammarPrinter(first, grammarFile);
        new GrammarPrinter(second, grammarFile).print();
        assertEquals("1\n", SynthesisUtils.check("h", ws.toString()));
        new NewGrammarPrinter(first, grammarFile);
        new NewGrammarPrinter(second, grammarFile).print();
        assertEquals("1\n", SynthesisUtils.check("h", ws.toString()));

        // Token 1's rule for node 23 and class 23 go into one file with token 12's node 3 and class 3.
        StringBuilder example = new StringBuilder(), pairs = new StringBuilder();
        // Twenty doubled letters, "aabb" through "tt", under a language whose pairs are an upper-
        // or lower-case letter followed by the lower one, give a grammar with more than twenty
        // nodes. That yields numbers like 23 and 3: without a separator, token 1 with node 23 and
        // token 12 with node 3 would both read a123, which is why the name a12_3 is expected.
        for (char c = 'a'; c < 'u'; c++) {
            example.append(c).append(c);
            pairs.append("|[").append(c).append(Character.toUpperCase(c)).append(']').append(c);
        }
        GrammarUtils.Grammar grammar = GrammarSynthesis.getGrammarMultiple(List.of(example.toString()), regex("(" + pairs.substring(1) + ")*"));
        TokenUtils.clear();
        // Turned on here and turned off again by the BeforeEach hook before the next test.
        TokenGeneralize.tokenGeneralize = true;
        for (int id : new int[]{1, 12}) {
            // The printer reads curToken statically, so each turn prints the same grammar under a
            // different token id into the same file.
            TokenGeneralize.curToken = new Token(id, List.of("v" + id), List.of());
            new NewGrammarPrinter(grammar, grammarFile).print();
        }
        // A rule name is the text before ':' on each line; any duplicate would make the set
        // smaller than the list.
        List<String> names = Files.readAllLines(grammarFile.toPath()).stream().filter(line -> line.contains(":")).map(line -> line.substring(0, line.indexOf(':'))).toList();
        assertEquals(names.size(), new HashSet<>(names).size());
        assertTrue(names.contains("a12_3"));
    }

    /**
     * pRepetition and pAllCharacters are passed through while the other two SampleParameters
     * fields stay 0. Random is unseeded, so only settings that leave no choice give exact strings.
     */
    static String sample(GrammarUtils.Grammar grammar, double[] pRepetition, double pAllCharacters) {
        return GrammarFuzzer.sample(grammar.node, grammar, new GrammarFuzzer.SampleParameters(pRepetition, 0, pAllCharacters, 0), new Random()).getExample();
    }

    @Test
    void samplerParametersBoundRepetitionCharactersAndRecursion() {
        GrammarUtils.Grammar grammar = GrammarSynthesis.getGrammarMultiple(List.of("abc"), regex("(ab)*c"));
        // {0, 0, 1} must give exactly two repetitions of "ab" before stopping, and {1} must give
        // none, leaving only "c".
        assertEquals("ababc", sample(grammar, new double[]{0, 0, 1}, 0));
        assertEquals("c", sample(grammar, new double[]{1}, 0));
        GrammarUtils.Grammar characters = GrammarSynthesis.getGrammarMultiple(List.of("a1"), regex("[a-z][0-9]"));
        // With pAllCharacters at 0 the example characters are kept; at 1, twenty draws must give
        // more than one string, all still inside the learned classes.
        assertEquals("a1", sample(characters, new double[]{1}, 0));
        Set<String> samples = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            samples.add(sample(characters, new double[]{1}, 1));
        }
        assertTrue(samples.size() > 1 && samples.stream().allMatch(s -> s.matches("[a-z][0-9]")));
        // With no examples at all, the root still samples to the empty string.
        GrammarUtils.Grammar empty = GrammarSynthesis.getGrammarMultiple(List.of(), regex(""));
        assertEquals("", sample(empty, new double[]{1}, 1));

        // Trained on one level of parentheses, some of 200 samples taken with the first setting at
        // 0.8 must nest at least two levels.
        CharTextGrammar exchange = GrammarSynthesis.getGrammarFromExchange1(List.of("(a)"), regex("\\(*a\\)*"));
        assertTrue(new CharTextGrammarFuzzer(exchange, 0.8, 0.8, 10, 4).sample(200).stream().anyMatch(s -> s.startsWith("((")));
        // Without generalisation, the start's child gives the default value of one of its nodes.
        assertTrue(Set.of("(a)", "a").containsAll(new CharTextGrammarFuzzer(exchange, 0, 0.8, 10, 4).sample(50)));
    }
}
