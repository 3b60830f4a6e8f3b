/*
 * Evaluates a trained multi-label learner on a test set with Mulan's Evaluator, prints the
 * evaluation and returns the elapsed milliseconds.
 */
package dbn;

import mulan.classifier.MultiLabelLearnerBase;
import mulan.data.MultiLabelInstances;
import mulan.evaluation.Evaluation;
import mulan.evaluation.Evaluator;

public class PredictionManager {

    public long TestData(MultiLabelLearnerBase learner, MultiLabelInstances testData) throws Exception {

        if (learner == null) {
            throw new NullPointerException("Learner is not setted!");
        }

        if (testData == null) {
            throw new NullPointerException("Testing dataset is not setted!");
        }

        // A set with no instances or no labels is rejected with the same exception type as a
        // missing one.
        if (testData.getNumInstances() <= 0 || testData.getNumLabels() <= 0) {
            throw new NullPointerException("Testing dataset is empty!");
        }

        Evaluator evaluator = new Evaluator();

        long start = System.currentTimeMillis();

        try {
            Evaluation evaluation = evaluator.evaluate(learner, testData.clone());
            System.out.println(evaluation.toString());
        } catch (Exception ex) {
            System.err.println("Testing data error: " + ex.toString());
        }

        return System.currentTimeMillis() - start;
    }
}
