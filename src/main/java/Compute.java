/*
 * Reads the res0 file under glade-fork in the working directory, where each line holds
 * tab-separated precision and recall values. main turns each pair into an F1 score and stores all
 * numbers in one flat list, so every pair adds three entries: precision, recall, F1.
 * computeF1ScoreSpeed reads the F1 values back by fixed offsets into that list. computeAverage and
 * computeStdeva print LaTeX-style fragments.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Compute {



    public static void main(String[] args) throws IOException {


        String[] bench = {"jsonmwn", "sixpath", "bling","chemnum", "JsonParser","curta", "SqlParser", "clojure", "firstOrder", "uriParser"};

        String path = System.getProperty("user.dir");

        List<Double> list = new ArrayList<>();
        FileReader reader = null;
        String line = null;
        try {
            reader = new FileReader(path+"/glade-fork/res0");

            BufferedReader bufferedReader = new BufferedReader(reader);


            while (bufferedReader.ready()) {

                // Lines are read only while the reader reports ready.
                line = bufferedReader.readLine();
                String[] strs = line.split("\t");

                for (int i = 0; i < strs.length; i++) {
                    Double d = Double.parseDouble(strs[i]);
                    list.add(d);
                    // An odd index closes a pair, so its F1 follows the recall directly: a line
                    // "0.5\t1.0" adds 0.5, 1.0, 0.667.
                    if(i!=0&&i%2==1){
                        list.add(computeF1(Double.parseDouble(strs[i-1]), d));
                    }
                }
            }
        } finally {
            System.out.println("finished");
            if (reader != null)
                reader.close();
        }
        computeF1ScoreSpeed(list);
    }


    public static void computeF1ScoreSpeed(List<Double> list) {

        double finalF1 = 0.0;
        // Offsets 2, 5, ..., 29 are the F1 values of the first ten pairs; with i up to 5 the later
        // loop needs at least 180 entries.
        for (int i = 0; i < 10; i++) {
            finalF1 += list.get(2 + i*3);

        }
        finalF1 /= 10;
        System.out.println(finalF1);

        for (int i = 1; i < 6; i++) {
            Double f1 = 0.0;
            for (int j = 0; j < 10; j++) {

                f1=f1+list.get(2 + j * 3 + i * 30);

            }
            f1/=10;

            // Prints the first group's mean divided by this group's mean, e.g. 0.80 / 0.40 prints
            // 2.00.
            System.out.println(String.format("%.2f", finalF1 / f1));
        }

    }
    public static void computeAverage(List<Double> list){
        Double total=0.0;
        for(int i =0;i<10;i++){
            Double t1 =  list.get(1+i*6);
            Double t2 =  list.get(2+i*6);

            Double speedup = t2/t1;
            total +=speedup;
        }
        System.out.print(total/10);

    }

    public static double computeF1(Double p, Double r) {

        // Returns 0 when both are zero, because the formula would divide 0 by 0 and give NaN.
        if (p == 0 && r == 0) {
            return 0;
        } else {
            return 2*p*r/(p+r);
        }
    }

    public static double computeStdeva(List<Double> list) {

        Double sum=0.0;
        for(int i =0;i<list.size();i++){
            sum+=list.get(i);
        }

        double average  = sum/list.size();
        System.out.print(" & $"+String.format("%.2f", average));

        double standardDeviation = 0.0;
        Double total=0.0;
        for(int i = 0;i<list.size();i++){
            total+=(list.get(i)-average)*(list.get(i)-average);
        }
        // Divides by n, giving the population deviation; an empty list gives NaN.
        standardDeviation = Math.sqrt(total/list.size());
        System.out.print(" \\pm "+String.format("%.2f", standardDeviation)+"$ ");

        return standardDeviation;
    }
}
