/*
 * Reads the file named by the first argument, joins its lines into one string, runs the JSON
 * parser over it and reports the outcome only through the process exit status.
 */
package test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;

import jsonparser.JSONParser;

public class TestJsonparser {

    public static void main(String[] args) throws Exception {
        File seedInputFile = new File(args[0]);
        BufferedReader reader = new BufferedReader(new FileReader(seedInputFile));
        String line;
        String jsonstr = "";
        // Lines are appended without separators, because readLine drops line terminators.
        while ((line = reader.readLine()) != null)
            jsonstr += line;

        new TestJsonparser().start(jsonstr);
    }

    private void start(String jsonstr) {
        StringReader sr = new StringReader(jsonstr);
        try {
            JSONParser.parse(sr);
        }
        catch (Exception e) {
            // Any parse exception gives exit status 1; a clean parse reaches status 0 below.
            System.exit(1);
        }
        System.exit(0);
    }
}
