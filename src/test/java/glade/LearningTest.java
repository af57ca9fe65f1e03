package glade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import examples.BenchOracle;
import glade.grammar.CharTextGrammar;
import glade.grammar.GrammarUtils;
import glade.grammar.Token;
import glade.grammar.TokenGeneralize;
import glade.grammar.TokenGrammarUtils;
import glade.grammar.TokenSeq;
import glade.grammar.enhanceSynthesize.FirstSynthesis;
import glade.grammar.enhanceSynthesize.SecondSynthesis;
import glade.grammar.fuzz.CharTextGrammarFuzzer;
import glade.grammar.fuzz.GrammarFuzzer;
import glade.grammar.synthesize.GrammarSynthesis;
import glade.util.OracleUtils;
import glade.util.SynthesisUtils;
import glade.util.TokenUtils;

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
 * The rules that the jobs rest on: phase one, characters, merges, grouping, reading and sampling.
 */
public class LearningTest {
    @TempDir
    Path ws;

    @BeforeEach
    void stringChecks() {
        TokenGeneralize.tokenGeneralize = false;
    }

    static OracleUtils.DiscriminativeOracle regex(String regex) {
        return query -> query.matches(regex);
    }

    static GrammarUtils.Node learn(String example, OracleUtils.DiscriminativeOracle oracle) {
        return GrammarSynthesis.getGrammarMultiple(List.of(example), oracle).node.getChildren().get(0);
    }

    @Test
    void phaseOneFindsRepetitionsAndAlternations() {
        GrammarUtils.RepetitionNode repetition = assertInstanceOf(GrammarUtils.RepetitionNode.class, learn("abc", regex("(ab)*c")));
        assertEquals(List.of("", "ab", "c"), List.of(repetition.start.getData().example, repetition.rep.getData().example, repetition.end.getData().example));
        assertInstanceOf(GrammarUtils.ConstantNode.class, repetition.rep);
        repetition = assertInstanceOf(GrammarUtils.RepetitionNode.class, learn("abc", regex("[ab]*c")));
        GrammarUtils.MultiAlternationNode alternation = assertInstanceOf(GrammarUtils.MultiAlternationNode.class, repetition.rep);
        assertEquals(2, alternation.getChildren().size());
    }

    @Test
    void charactersGeneralizeEachPosition() {
        GrammarUtils.MultiConstantNode constant = assertInstanceOf(GrammarUtils.MultiConstantNode.class, learn("a1", regex("[a-z][0-9]")));
        assertEquals(List.of(26, 10), List.of(constant.characterOptions.get(0).size(), constant.characterOptions.get(1).size()));
        assertInstanceOf(GrammarUtils.ConstantNode.class, learn("ab", regex("ab")));
    }

    @Test
    void mergesJoinRepetitionsThatPassInEachOthersContext() throws IOException {
        GrammarUtils.Grammar grammar = GrammarSynthesis.getGrammarMultiple(List.of("ac", "bc"), regex("[ab]*c"));
        GrammarUtils.Node a = ((GrammarUtils.RepetitionNode) grammar.node.getChildren().get(0)).rep;
        GrammarUtils.Node b = ((GrammarUtils.RepetitionNode) grammar.node.getChildren().get(1)).rep;
        assertTrue(grammar.merges.contains(a, b));
        grammar = GrammarSynthesis.getGrammarMultiple(List.of("ac", "bd"), regex("a*c|b*d"));
        assertTrue(grammar.merges.keySet().isEmpty());

        Files.writeString(ws.resolve("tokenBound"), "0 1 a 97 97\n1 1 b 98 98\n2 1 c 99 99\n");
        Files.writeString(ws.resolve("tokenList"), "0 2\n1 2\n");
        for (String language : List.of("([ab] )*c ", "(a )*c |(b )*c ")) {
            TokenUtils.readTokenInfo(ws.toFile(), regex(language));
            List<TokenGrammarUtils.Node> roots = new ArrayList<>();
            for (TokenSeq example : TokenUtils.getTrainExamples()) {
                roots.add(FirstSynthesis.getNode(example, regex(language)));
            }
            TokenGrammarUtils.NodeMerges merges = SecondSynthesis.getMergesMultiple(roots, regex(language));
            assertEquals(language.startsWith("(["), merges.contains(((TokenGrammarUtils.RepetitionNode) roots.get(0)).rep, ((TokenGrammarUtils.RepetitionNode) roots.get(1)).rep));
        }
    }

    @Test
    void exchangeMakesARecursiveRuleAndEquivalentsShareANonterminal() throws IOException {
        CharTextGrammar grammar = GrammarSynthesis.getGrammarFromExchange1(List.of("(1+1)"), new BenchOracle.MotiExampleV4Oracle());
        Files.copy(Path.of("glade-fork", "lark_check.py"), ws.resolve("lark_check.py"));
        grammar.print(ws.resolve("temp.lark").toFile());
        assertEquals("1\n", SynthesisUtils.check("(((1+1)))", ws.toString()));
        assertEquals("0\n", SynthesisUtils.check("((1+1)", ws.toString()));

        grammar = GrammarSynthesis.getGrammarFromExchange1(List.of("ac", "bc"), regex("[ab]*c"));
        List<GrammarUtils.Node> roots = grammar.getStartRule().nodes.get(0).getChildren();
        assertSame(CharTextGrammar.node2NonTerminal(((GrammarUtils.RepetitionNode) roots.get(0)).rep),
                CharTextGrammar.node2NonTerminal(((GrammarUtils.RepetitionNode) roots.get(1)).rep));
    }

    @Test
    void tokenInfoIsReadAndFilteredByTheOracle() throws IOException {
        Files.writeString(ws.resolve("tokenBound"), "0 1 [ 91 91\n1 1 ] 93 93\n2 3 1 23 456 48 57 48 57\n");
        Files.writeString(ws.resolve("tokenList"), "0 2 1\n0 2\n");
        OracleUtils.DiscriminativeOracle json = new BenchOracle.JsonParserMwnormanOracle();
        TokenUtils.readTokenInfo(ws.toFile(), json);
        assertEquals(List.of("[ 1 ] "), TokenUtils.getTrainExamples().stream().map(TokenUtils::getTokenSeqValue).toList());
        assertEquals(Set.of(0, 1, 2), TokenUtils.usedToken);
        assertEquals(List.of("1", "23", "456"), TokenUtils.idTokenMap.get(2).tokenListExamples);
        assertEquals("0 2 1 ", TokenUtils.getTrainExamples().get(0).getStrForQuickCheck());

        Files.writeString(ws.resolve("tokenList"), "0 2 1\n0 1\n0 0\n");
        List<TokenSeq> sequences = TokenUtils.readTokenSequence(ws.toFile(), json);
        assertEquals(List.of("[ ] "), sequences.stream().map(TokenSeq::toString).toList());
    }

    @Test
    void tokensWithOneValueOrFixedBoundsAreNotGeneralized() {
        TokenUtils.clear();
        int[] fixed = {97, 97};
        int[] range = {97, 122};
        assertTrue(new Token(0, List.of("x"), List.of(range, range)).ignoreGeneralToken);
        assertEquals(0, TokenUtils.ignoredStrings.get("x"));
        assertTrue(new Token(1, List.of("ab", "ac", "ad"), List.<int[]>of(fixed)).ignoreGeneralToken);
        assertTrue(new Token(2, List.of("qa", "rb"), List.<int[]>of(range)).ignoreGeneralToken);
        assertTrue(TokenUtils.ignoredChars.containsAll(Set.of('a', 'q', 'r')));
        List<String> digits = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            digits.add("" + (char) ('a' + i));
        }
        Token token = new Token(3, digits, List.of(range, range));
        assertFalse(token.ignoreGeneralToken);
        assertEquals(10, token.tokenListExamples.size());
        assertEquals("a", token.getValue());
    }

    static String sample(GrammarUtils.Grammar grammar, double[] pRepetition, double pAllCharacters) {
        return GrammarFuzzer.sample(grammar.node, grammar, new GrammarFuzzer.SampleParameters(pRepetition, 0, pAllCharacters, 0), new Random()).getExample();
    }

    @Test
    void samplerParametersBoundRepetitionCharactersAndRecursion() {
        GrammarUtils.Grammar grammar = GrammarSynthesis.getGrammarMultiple(List.of("abc"), regex("(ab)*c"));
        assertEquals("ababc", sample(grammar, new double[]{0, 0, 1}, 0));
        assertEquals("c", sample(grammar, new double[]{1}, 0));
        GrammarUtils.Grammar characters = GrammarSynthesis.getGrammarMultiple(List.of("a1"), regex("[a-z][0-9]"));
        assertEquals("a1", sample(characters, new double[]{1}, 0));
        Set<String> samples = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            samples.add(sample(characters, new double[]{1}, 1));
        }
        assertTrue(samples.size() > 1 && samples.stream().allMatch(s -> s.matches("[a-z][0-9]")));
        GrammarUtils.Grammar empty = GrammarSynthesis.getGrammarMultiple(List.of(), regex(""));
        assertEquals("", sample(empty, new double[]{1}, 1));

        CharTextGrammar exchange = GrammarSynthesis.getGrammarFromExchange1(List.of("(a)"), regex("\\(*a\\)*"));
        assertTrue(new CharTextGrammarFuzzer(exchange, 0.8, 0.8, 10, 4).sample(200).stream().anyMatch(s -> s.startsWith("((")));
        // Without generalisation, the start's child gives the default value of one of its nodes.
        assertTrue(Set.of("(a)", "a").containsAll(new CharTextGrammarFuzzer(exchange, 0, 0.8, 10, 4).sample(50)));
    }
}
