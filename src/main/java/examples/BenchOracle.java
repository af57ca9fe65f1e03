/*
 * Collects one discriminative oracle per benchmark parser, each a nested class whose query(String)
 * feeds the string to that parser and answers true when parsing returns normally and false when it
 * throws any Error or Exception. Most oracles wrap the query in a StringReader and build a new
 * parser per call. The SQL and first-order logic oracles instead pass the raw string to a static
 * parse method, and the fastjson oracle both parses and re-serialises it. Catching Error as well
 * as Exception means throwables such as StackOverflowError on deeply nested input also count as
 * rejections. The J2Latex oracle keeps the last parse tree in a field, and the MotiExampleV4
 * oracle drives static parser state.
 */
package examples;

import DTD.DTDParser;

import ca.ubc.cs411.aejcc.parser.AEParser;

import chemnum.ChemNumber;

import clojure.ClojureParser;

import com.braxisltd.calculator.ArithmeticParser;
import com.cloudability.bling.ast.BlingParser;
import com.github.situx.compiler.parser.C1;
import com.github.situx.compiler.treej.Node;

import de.dominicscheurer.fol.parser.FOLParser;
import de.fzi.XPath.Parser.XPathParser;

import glade.util.OracleUtils;

import html.parser.test_2;

import java.io.Reader;
import java.io.StringReader;

import nl.bigo.curta.Curta;

import org.mwnorman.json.JSONParser;

import parser.JSON;

import sql.Parser;

public class BenchOracle {
    //Clojure
    public static class ClojureOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(final String query) {
            StringReader sr = new StringReader(query);
            try {
                // The parser is built inside the try, so a failure while constructing it also
                // yields false.
                final ClojureParser p = new ClojureParser(sr);
                p.S();
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }

    //aejcc
    public static class AejccOracle implements OracleUtils.DiscriminativeOracle {
        public boolean query(String query) {

            StringReader sr = new StringReader(query);
            // Unlike the Clojure oracle, the parser is built before the try, so anything thrown
            // during construction reaches the caller instead of becoming false.
            AEParser aep = new AEParser(sr);

            try {
                aep.REPLCmd();
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }


    //JsonParser(original)
    public static class JsonParserOracle implements OracleUtils.DiscriminativeOracle {
        public boolean query(String query) {
            StringReader sr = new StringReader(query);
            try {
                // The package-qualified name is needed because the import binds the simple name
                // JSONParser to the org.mwnorman class used further down; parse is called
                // statically with the reader.
                jsonparser.JSONParser.parse(sr);
                return true;
            } catch (Error | Exception e) {
                return false;

            }
        }
    }

    public static class J2LatexOracle implements OracleUtils.DiscriminativeOracle {
        /**
         * Holds the tree from the most recent accepted query; a rejected query leaves the previous
         * value in place, because the assignment only runs after program() returns.
         */
        private Node node;

        public boolean query(String query) {
            StringReader reader = new StringReader(query);
            C1 parser = new C1(reader);
            try {
                node = parser.program();
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }

    public static class FastjsonOracle implements OracleUtils.DiscriminativeOracle {
        public boolean query(String query) {
            try {
                // A query is accepted only if fastjson can both parse it into a generic Object and
                // serialise that result back to a JSON string; the produced string is discarded.
                com.alibaba.fastjson.JSON.toJSONString(com.alibaba.fastjson.JSON.parseObject(query, Object.class));
                return true;
            } catch (Error | Exception e) {
                return false;
            }

        }
    }

    public static class HtmlParserOracle implements OracleUtils.DiscriminativeOracle {
        public boolean query(String query) {
            final StringReader sr = new StringReader(query);
            test_2 parser = new test_2(sr);
            try {
                parser.start();
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }

    public static class SixpathOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            final Reader stream = new StringReader(query);
            try {
                // temp() and disable_tracing() run before XPath() and inside the try, so an
                // exception from either setup call also rejects the query.
                XPathParser xpp = new XPathParser(stream);
                xpp.temp();
                xpp.disable_tracing();
                xpp.XPath();
                return true;
            }catch(Error | Exception e){
                return false;
            }
        }
    }

    public static class BlinghOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            final StringReader sr = new StringReader(query);
            BlingParser parser = new BlingParser(sr);
            try {
                parser.parse();
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }


    public static class CalculatorOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            StringReader sr = new StringReader(query);
            ArithmeticParser parser = new ArithmeticParser(sr);
            try {
                parser.parse();
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }

    public static class UriOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            final StringReader reader = new StringReader(query);
            try {
                // uri.Parser is written out in full because the simple name Parser is taken by the
                // sql.Parser import; translationUnit() is the entry rule used here.
                new uri.Parser(reader).translationUnit();
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }


    public static class SqlOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            try {
                // Parser here is sql.Parser, which takes the query string directly rather than a
                // reader.
                Parser.parse(query);
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }

    public static class JsonParserMwnormanOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            final StringReader reader = new StringReader(query);
            JSONParser parser = new JSONParser(reader);
            try {
                parser.parse();
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }

    public static class JsonRaupachzOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            final StringReader reader = new StringReader(query);
            // JSON is the imported parser.JSON class, not fastjson's, which is referred to only by
            // its full name.
            final JSON json = new JSON(reader);
            try {
                json.parse();
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }

    public static class FirstOrderOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            try {
                FOLParser.parse(query);
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }

    public static class CurtaOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            final Curta curta = new Curta();
            try {
                curta.stage1_2(query);
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }

    public static class ChemnumOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            try {
                // Construction sits inside the try, so a failure while setting up the parser also
                // returns false.
                ChemNumber parser = new ChemNumber(new StringReader(query));
                parser.wholeNumber();
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }

    public static class DtdOracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            try {
                // Both building the parser and running dtd() sit inside the try, so either failing
                // rejects the query.
                final DTDParser parser = new DTDParser(new StringReader(query));
                DTDParser.dtd();
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }

    public static class MotiExampleV4Oracle implements OracleUtils.DiscriminativeOracle {
        @Override
        public boolean query(String query) {
            try {
                // The constructor only installs the query as MotiExampleV4's static reader, and
                // the static parseExpr reads from it, so construction must come first; each query
                // replaces the reader left by the previous one.
                MotiExampleV4 parser = new MotiExampleV4(query);
                // parseExpr prints trace lines to standard output as it parses, so every query
                // writes to the console.
                MotiExampleV4.parseExpr();
                return true;
            } catch (Error | Exception e) {
                return false;
            }
        }
    }
}
