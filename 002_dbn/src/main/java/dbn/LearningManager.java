package dbn;

import dbn.classifier.neural.DBLearner;
import dbn.data.OptionsHandler;

import mulan.classifier.MultiLabelLearnerBase;
import mulan.classifier.meta.thresholding.OneThreshold;
import mulan.data.InvalidDataFormatException;
import mulan.data.MultiLabelInstances;
import mulan.evaluation.measure.SubsetAccuracy;

/**
 * Configures and builds a DBLearner. When no threshold is given, it wraps the learner in
 * OneThreshold tuned on subset accuracy.
 */
public class LearningManager {

    private OneThreshold learner;
    private DBLearner dblearner;
    private boolean isSetLearnerParameters = false;
    private MultiLabelInstances trainingSet;

    public LearningManager() {
        dblearner = new DBLearner();
        learner = null;
    }

    /**
     * setDBN must come first, because the momentum, learning rate and weight cost setters write
     * into every RBM of the network already set. A threshold of zero or less is not passed on, so
     * the learner keeps its unset value of -1.
     */
    public void SetLearnerParameters(OptionsHandler argHandler) throws InvalidDataFormatException, Exception {
        dblearner.setDBN(argHandler.getNN());
        dblearner.setPreTrainingEpochs(argHandler.getGreedyEpochs());
        dblearner.setBPEpochs(argHandler.getBPEpochs());
        dblearner.setLearningRate(argHandler.getLearningRate());
        dblearner.setMomentum(argHandler.getMomentum());
        dblearner.setWeightCost(argHandler.getWeightCost());
        if (argHandler.getThreshold() > 0) {
            dblearner.setThreshold(argHandler.getThreshold());
        }
        dblearner.setDebug(argHandler.getDebug());

        trainingSet = argHandler.getTrainSet();
        
        isSetLearnerParameters = true;
        
        // getThreshold throws while the threshold is unset. Only in that case is the OneThreshold
        // wrapper created, and it trains the configured learner itself, whose network is saved.
        try{
        dblearner.getThreshold();
        }catch(NullPointerException ex){
        learner = new OneThreshold(dblearner, new SubsetAccuracy());
        learner.setDebug(argHandler.getDebug());
        }
    }

    /**
     * SetLearnerParameters must have been called first. Returns the build time in milliseconds.
     */
    public long startLearning() throws Exception {

        if (!isSetLearnerParameters) {
            throw new Exception("Learner not setted!");
        }

        long start = System.currentTimeMillis();

        // learner is non-null only when no threshold was given.
        if (learner != null) {
            learner.build(trainingSet);
        } else {
            dblearner.build(trainingSet);
        }

        return System.currentTimeMillis() - start;
    }

    public MultiLabelLearnerBase getLearner() {
        // Uses the same unset-threshold test as SetLearnerParameters to choose which learner to
        // return.
        try{
        dblearner.getThreshold();
        return dblearner;
        }catch(Exception ex){
        return learner;
        }
    }
    
    public DBLearner getDBLearner(){
    return dblearner;
    }
}
