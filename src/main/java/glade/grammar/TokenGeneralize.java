/*
 * Generalizes the characters inside each token by running grammar synthesis on that token's own
 * example strings, with the oracle judging each candidate inside a whole token sequence.
 * generalizeToken fills the static tokenSeqsExamples and curToken before each synthesis. getCheck
 * and check read that shared state, splice a candidate token text into a known sequence through
 * value, and query the oracle with the result. characterGeneralize probes each character position
 * of a value separately, across the range stored in the token's valueBound.
 */
package glade.grammar;

import glade.grammar.synthesize.GrammarSynthesis;
import glade.util.OracleUtils;
import glade.util.TokenUtils;
import glade.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TokenGeneralize {
    /**
     * Set to true when generalizeToken starts and left true after it returns.
     */
    public static boolean tokenGeneralize = false;
    public static boolean fastMode = false;
    /**
     * Resolves to temp.lark in a glade-fork folder under the working directory.
     */
    public static File tempGrammarFile = new File(System.getProperty("user.dir") + "/glade-fork", "temp.lark");
    public static Map<Integer, List<Character>> optionValueMap = new HashMap<Integer, List<Character>>();

    /**
     * Shared with getCheck: tokenSeqsExamples holds one example sequence per root, and curToken
     * holds the token being synthesized.
     */
    public static List<TokenSeq> tokenSeqsExamples;
    public static Token curToken;

    public static void generalizeToken(List<TokenGrammarUtils.Node> roots, OracleUtils.DiscriminativeOracle oracle){
        // 更新每个token中的字符泛化结果
        tokenGeneralize = true;

        // 收集已输入的正确的token序列
        tokenSeqsExamples = new ArrayList<>();
        // Only each root's whole example sequence is kept; these sequences are the contexts into
        // which candidate token text is spliced.
        for (TokenGrammarUtils.Node node : roots){
            tokenSeqsExamples.add(node.getData().example);
        }

        for (int id: TokenUtils.usedToken)
        {
            Token token = TokenUtils.idTokenMap.get(id);
            // Tokens flagged this way get no grammar, and TokenGrammarPrinter writes them as
            // quoted literals.
            if (token.ignoreGeneralToken)  // 用于加速token泛化
            {
                continue;
            }
            // Must be set before synthesis because getCheck reads curToken and not a parameter.
            curToken =token;
            List<String> stringExamples = new ArrayList<>();
            stringExamples.addAll(token.tokenListExamples);

            GrammarUtils.Grammar grammar = GrammarSynthesis.getGrammarMultiple(stringExamples, oracle);
            token.addTokenGrammar(grammar);
        }
    }
    /**
     * Accepts a batch only if, for each candidate wrapped in the context's pre and post text, the
     * result is not already a known value of curToken and the oracle accepts the first stored
     * sequence holding curToken with that value substituted. When useExtra is true, the extra
     * wrapping must pass as well. An empty batch returns true.
     */
    public static boolean getCheck(OracleUtils.DiscriminativeOracle oracle,
                                    GrammarUtils.Context context,
                                    Iterable <String> examples
                                  )
    {
        // 获取一个该token出现的示例序列
        TokenSeq testTs = null;
        // Only the first sequence that holds curToken is tried, whereas check queries every
        // sequence that holds the token.
        for (TokenSeq ts : tokenSeqsExamples){
            if (ts.contains(curToken)){
                testTs = ts;
                break;
            }
        }

        // 泛化token进行检查
        for (String example : examples)
        {
            String tokenValue = context.pre + example + context.post;
            // A candidate that rebuilds an example already seen for the token rejects the whole
            // batch, so only new values count as generalizations.
            if (curToken.tokenListExamples.contains(tokenValue))
            {
                return false;
            }

            String extraTokenValue = context.extraPre + example + context.extraPost;
            if (!oracle.query(value(testTs, curToken, tokenValue)))
            {
                return false;
            }
            if (!context.useExtra())
            {
                continue;
            }

            if (!oracle.query(value(testTs, curToken, extraTokenValue)))
            {
                return false;
            }
        }
        return true;
    }


    /**
     * Builds one option list per character of value. A position whose bound has min equal to max
     * keeps only its own char. Any other position keeps each char in [min, max] whose single-char
     * replacement passes check. For example, "a1" with bounds [97,97] and [48,57] yields [[a],
     * [each digit the oracle accepts, including 1]].
     */
    private static List<List<Character>> characterGeneralize(String value, Token token, OracleUtils.DiscriminativeOracle oracle, List<TokenSeq> examples){
        List<List<Character>> optionSetList = new ArrayList<>();
        for (int i = 0; i < value.length() ; i++)
        {
            int[] bound = token.valueBound.get(i);
            int min = bound[0] ;
            int max = bound[1] < 126 ? bound[1] : 126;  // 不考虑DEL字符（ASCII 127）
            List<Character> optionSet = new ArrayList<>();
            if (min == max)
            {
                optionSet.add(value.charAt(i));
                optionSetList.add(optionSet);

            } else {
                char tc = value.charAt(i);
                for (int c = min; c <= max; c++)
                {
                    if (c == 8 || c == 10 || c == 32){
                        // 过滤退格、\n、空格字符（ASCII 8, 10, 32）
                        continue;
                    }

                    if (c == tc)
                    {
                        optionSet.add(tc);  // 避免再反向泛化
                    } else if (TokenUtils.ignoredChars.contains((char) c))
                    {
                        continue;
                    } else {
                        // Only position i changes; the rest of value stays as in the example.
                        String optionValue = Utils.replace(value, (char) c, i);
                        if (!check(examples, oracle, token, optionValue)){
                            continue;
                        }
                        optionSet.add((char) c);
                    }
                }
                optionSetList.add(optionSet);
            }
        }
        return optionSetList;
    }

    /**
     * True when each sequence containing token is still accepted with that token's text replaced
     * by str. Sequences without the token are skipped, so an empty or unrelated list yields true.
     */
    public static boolean check(List<TokenSeq> examples, OracleUtils.DiscriminativeOracle oracle, Token token, String str)
    {
        for (TokenSeq ts : examples)
        {
            if (ts.contains(token))
            {
                if (!oracle.query(value(ts, token, str)))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Renders a sequence as text, putting str in place of each token equal to token and each other
     * token's own value elsewhere, each followed by a space; for example [a, X, b] with X replaced
     * by "42" gives "a 42 b ".
     */
    private static String value(TokenSeq tokenSeq, Token token, String str){
        StringBuilder sb = new StringBuilder();
        for (Token t : tokenSeq.value)
        {
            if (t.equals(token))
            {
                sb.append(str).append(" ");
            } else {
                sb.append(t.getValue()).append(" ");
            }
        }
        return sb.toString();
    }
}
