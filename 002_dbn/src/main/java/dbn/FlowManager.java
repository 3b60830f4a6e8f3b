/*
 * Runs a three-stage pipeline driven by command-line options. First it parses the options into an
 * OptionsHandler and trains a network through LearningManager. It then writes the learned network
 * to a .dbn file under DATA/ and evaluates the trained learner on the test set through
 * PredictionManager. Each stage prints its elapsed time using FormatMilliseconds. The order is
 * required, because saving and testing both read the state that startLearning leaves in the
 * LearningManager.
 */
package dbn;

import dbn.data.DBNFile;
import dbn.data.OptionsHandler;

public class FlowManager {

    /**
     * Null or empty arguments throw. Errors from setArgs are printed and thrown on.
     */
    public static OptionsHandler ParseArguments(String[] args) throws Exception {
        if (args == null || args.length <= 0) {
            throw new NullPointerException("Options are not set!");
        }

        OptionsHandler ahandler = new OptionsHandler();
        try {
            ahandler.setArgs(args);
        } catch (Exception ex) {
            System.err.println("Options error!");
            throw ex;
        }

        return ahandler;
    }

    public static String FormatMilliseconds(long milliseconds) {
        // Peels off whole hours, minutes and seconds in turn, then prints the remainder in tenths
        // of a second, with no zero padding. For example, 3723456 ms gives 1 h, leaving 123456,
        // then 2 min, leaving 3456, then 3 s, leaving 456, printed as "1:2:3.4"; 5050 ms prints as
        // "0:0:5.0".
        long hours = milliseconds / (3600000);
        milliseconds -= hours * 3600000;
        long minutes = milliseconds / (60000);
        milliseconds -= minutes * 60000;
        long seconds = milliseconds / (1000);
        milliseconds -= seconds * 1000;
        return String.format("%d:%d:%d.%d", hours, minutes, seconds, (milliseconds / 100));
    }

    public static void main(String[] args) throws Exception {
        OptionsHandler ah = ParseArguments(args);

        System.out.println("1/3 Train DBN");
        LearningManager lm = new LearningManager();
        lm.SetLearnerParameters(ah);
        long trainingDuration = lm.startLearning();
        System.out.println("Training time: " + FormatMilliseconds(trainingDuration));

        System.out.println("");

        //save DBN
        System.out.println("2/3 Save DBN");
        long start = System.currentTimeMillis();
        // String.replace removes every "-train" in the name, so a name "emotions-train" yields
        // DATA/emotions.dbn. The DATA/ path is relative to the working directory.
        String dbnFileName = OptionsHandler.GetFileName(ah.getTrainPath());
        dbnFileName = dbnFileName.replace("-train", "");
        String dbnFileLocation = "DATA/" + dbnFileName + ".dbn";
        DBNFile.SaveToFile(lm.getDBLearner().getLearnedDBN(), dbnFileLocation);

        System.out.println("DBN saved in file: " + dbnFileLocation);
        System.out.println("Saving time: " + FormatMilliseconds(System.currentTimeMillis() - start));

        System.out.println("");

        //Let's make some predictions
        System.out.println("3/3 Test Data");
        PredictionManager pm = new PredictionManager();
        // getLearner returns the DBLearner itself when a threshold was set, otherwise the
        // OneThreshold wrapper that trained it.
        long testingDuration = pm.TestData(lm.getLearner(), ah.getTestSet());
        System.out.println("Testing time: " + FormatMilliseconds(testingDuration));

    }

}
