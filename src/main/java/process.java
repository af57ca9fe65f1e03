/*
 * For each benchmark, pairs every valid fuzzing input with a position number. It prepares the
 * benchmark's results subfolder, then for each method suffix reads the oracle-accepted strings
 * from the matching corpus folder. Each set is saved through Utils.saveInputWithTime.
 */
import examples.BenchOracle;

import glade.util.OracleUtils;
import glade.util.TokenUtils;
import glade.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class process {
    public static OracleUtils.DiscriminativeOracle[] oracles = {
            new BenchOracle.JsonParserOracle(),
            new BenchOracle.SixpathOracle(),
            new BenchOracle.BlinghOracle(),
            new BenchOracle.ClojureOracle(),
            new BenchOracle.FirstOrderOracle(),
            new BenchOracle.JsonParserMwnormanOracle(),
            new BenchOracle.SqlOracle(),
            new BenchOracle.UriOracle(),
            new BenchOracle.ChemnumOracle()
    };

    public static String[] benchNames = {
            "jsonParser",
            "sixpath",
            "bling",
            "clojure",
            "firstOrder",
            "jsonmwn",
            "sql",
            "uri",
            "chemnum"
    };

    /**
     * Suffixes joined to the benchmark name with no separator: jsonParser with s_Token reads
     * test/fuzzingInputs/jsonParsers_Token/corpus.
     */
    public static String[] methods = {
            "s_Fuzzing",

            "s_String",

            "s_Token"
    };

    public static void main(String[] args) throws IOException {
        String resPath = System.getProperty("user.dir") + "/glade-fork";
        // i indexes both benchNames and oracles.
        for (int i = 0; i < benchNames.length; i++) {
            String testBench = benchNames[i];
            OracleUtils.DiscriminativeOracle oracle = oracles[i];

            File dir = new File(resPath + "/results/" + testBench);
            if (!dir.exists()) {
                dir.mkdir();
            }else{
                dir.delete();
                dir.mkdir();
            }

            for (String m : methods) {
                File saved = new File(dir, m + "InputWithTime");
                List<String> fuzzingExamples = TokenUtils.readValidStringFromDir(resPath + "/test/fuzzingInputs/" + testBench+m+"/corpus", oracle);
                Map<String,Double> inputWithTime =new LinkedHashMap<>();
              // t counts inputs from 1.0 in reading order, so the stored value is a position. The
              // LinkedHashMap keeps that order, and a repeated string keeps its first slot but
              // takes the later number.
              double t = 0;
                for(String s: fuzzingExamples){
                    t = t + 1.0;
                    inputWithTime.put(s,t);
                }

                Utils.saveInputWithTime(saved, inputWithTime);
            }

        }
    }


}
