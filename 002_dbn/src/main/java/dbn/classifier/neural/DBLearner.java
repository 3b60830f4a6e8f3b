/*
 * Trains a deep belief network for multi-label data. Features and label targets are converted to
 * matrices, then greedy layer-wise pre-training and stochastic meta-descent back-propagation run
 * in turn, and each stage replaces _nn with the network it learned. Prediction feeds an instance's
 * feature values forward. When a threshold is set, the result is a bipartition plus confidences;
 * otherwise it is confidences alone.
 */
package dbn.classifier.neural;

import com.galnefen.jaRBM.IO.BatchDatasourceReaderImpl;
import com.galnefen.jaRBM.RBMNetLearn.GreedyLearner;
import com.galnefen.jaRBM.RBMNetLearn.StochasticMetaDescentLearner;

import dbn.convert.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mulan.classifier.InvalidDataException;
import mulan.classifier.MultiLabelOutput;
import mulan.data.MultiLabelInstances;

import weka.core.Instance;
import weka.core.TechnicalInformation;

/**
 * Trains a DBN with greedy pre-training followed by back-propagation
 * fine-tuning.
 *
 */
public class DBLearner extends Learner {

    /**
     * Determines if the network has been built.
     */
    private boolean isBuilt = false;

    protected void buildInternal(MultiLabelInstances mli) throws Exception {

        // setDBN must be called before building.
        if (!super.isSetNN()) {
            throw new Exception("Deep Belief Network has not set!");
        }
        // The assignments store the feature and label indices in inherited fields;
        // makePredictionInternal later uses labelIndices to skip label attributes.
        double[][] dataset = Converter.InstancesToDoubleMatrix(mli.getDataSet(), super.featureIndices = mli.getFeatureIndices());
        double[][] targets = Converter.InstancesToDoubleMatrix(mli.getDataSet(), super.labelIndices = mli.getLabelIndices());

        //Pre-training
        buildUnsupervised(dataset, getLearningRate());

        //Fine-tuning
        buildSupervised(dataset, targets, getLearningRate());

        isBuilt = true;
    }

    protected void buildUnsupervised(double[][] dataset, double t0) {
        // setLearningRate writes the rate into every RBM of the current _nn; t0 comes from
        // getLearningRate, which reads RBM 0.
        setLearningRate(t0);

        debug("");
        debug("Greedy learning:");
        // hyperparameters of GreedyLearner
        GreedyLearner glearner = new GreedyLearner(super._nn, new BatchDatasourceReaderImpl(dataset), 1);
        int epochsPerLayer = super._greedyEpochs;
        // This is the second-to-last RBM index: layer sizes 100, 50, 20, 6 give 3 RBMs and an
        // index of 1.
        int lastRBMIndex = super._nn.getNumRBMs() - 2;
        int gibbsIterAmount = 0;
        int gibbsEpochs = 100;
        int maxEpochsGibbs = 0;
        glearner.Learn(epochsPerLayer, lastRBMIndex, gibbsIterAmount, gibbsEpochs, maxEpochsGibbs);
        // The cast succeeds only if the learned net is a DeepBeliefNetwork, whose clone returns
        // the same type.
        _nn = (DeepBeliefNetwork) glearner.getLearnedRBMNet().clone();
    }

    protected void buildSupervised(double[][] dataset, double[][] targets, double t0) {
        setLearningRate(t0);

        // It starts from the pre-trained _nn, pairing the same feature matrix with the label
        // targets row by row.
        StochasticMetaDescentLearner learner = new StochasticMetaDescentLearner(super._nn, new BatchDatasourceReaderImpl(dataset), new BatchDatasourceReaderImpl(targets), 1);
        debug("");
        debug("Back propagation learning:");
        // It runs at most _bpEpochs epochs, which defaults to 10, and fewer once an epoch's error
        // drops below 0.0001.
        for (int i = 0; i < super._bpEpochs; i++) {
            double error = learner.Learn();
            debug("Epoch " + (i + 1) + ": Backprop training error (" + learner.getClass().getSimpleName() + ") = " + error);

            // Break on convergence
            if (error < 0.0001) {
                break;
            }
        }
        // The fine-tuned network replaces _nn and is what getLearnedDBN returns.
        _nn = (DeepBeliefNetwork) learner.getLearnedRBMNet();
    }

    protected MultiLabelOutput makePredictionInternal(Instance inst) throws Exception, InvalidDataException {
        int numAttributes = inst.numAttributes();

        // Too few attributes means the instance cannot fill the network's input layer.
        if (numAttributes < _nn.getNetInputSize()) {
            throw new InvalidDataException("Input instance do not have enough attributes to be processed by the model. Instance is not consistent with the data the model was built for.");
        }
        List<Integer> someLabelIndices = new ArrayList<Integer>();
        boolean labelsAreThere = false;
        // Extra attributes mean the instance still carries its label columns, so the label indices
        // recorded at training are skipped.
        if (numAttributes > _nn.getNetInputSize()) {
            for (int index : labelIndices) {
                someLabelIndices.add(index);
            }
            labelsAreThere = true;
        }

        double[] inputPattern = new double[_nn.getNetInputSize()];
        int indexCounter = 0;
        // Non-label values are copied in order. For example, 5 attributes with labels at 3 and 4
        // and input size 3 copy attributes 0, 1 and 2; when the counts match, everything is
        // copied.
        for (int attrIndex = 0; attrIndex < numAttributes; attrIndex++) {
            if (!labelsAreThere || !someLabelIndices.contains(attrIndex)) {
                inputPattern[indexCounter] = inst.value(attrIndex);
                indexCounter++;
            }
        }

        boolean[] labelPredictions = new boolean[numLabels];
        Arrays.fill(labelPredictions, false);

        // Gives one confidence per network output unit, indexed in the same order as the labels.
        double[] labelConfidences = _nn.feedForward(inputPattern);

        if (_threshold > 0) {
            double max = 0.0;
            double min = labelConfidences[0];

            for (int i = 0; i < numLabels; i++) {
                if (labelConfidences[i] > max) {
                    max = labelConfidences[i];
                }
                if (labelConfidences[i] < min) {
                    min = labelConfidences[i];
                }

            }

            // Label i is positive when its confidence reaches the threshold; with 0.5, the
            // confidences 0.7 and 0.3 give true and false.
            for (int i = 0; i < numLabels; i++) {
                if (_threshold > 0) {
                    labelPredictions[i] = labelConfidences[i] >= _threshold;
                }

            }

        }


        MultiLabelOutput mlo;
        
        // Without a threshold only confidences are returned, leaving the bipartition to a wrapper
        // such as OneThreshold.
        if(_threshold > 0){
        mlo = new MultiLabelOutput(labelPredictions, labelConfidences);
        }else{
        mlo = new MultiLabelOutput(labelConfidences);
        }
        
        
        return mlo;

    }

    /**
     * The citation data is reported through Weka's TechnicalInformation, typed as unpublished
     * work.
     */
    public TechnicalInformation getTechnicalInformation() {
        TechnicalInformation technicalInfo = new TechnicalInformation(TechnicalInformation.Type.UNPUBLISHED);

        technicalInfo.setValue(TechnicalInformation.Field.AUTHOR, "Doe J.");

        technicalInfo.setValue(TechnicalInformation.Field.YEAR, "2013");
        technicalInfo.setValue(TechnicalInformation.Field.COPYRIGHT, "2012-2013 Example University, Exampleland");
        technicalInfo.setValue(TechnicalInformation.Field.SCHOOL, "Example University");
        technicalInfo.setValue(TechnicalInformation.Field.TITLE, "Deep Belief Networks for Multi-Label Learning");
        technicalInfo.setValue(TechnicalInformation.Field.PAGES, "30-40");

        return technicalInfo;
    }

    public String globalInfo() {
        return "The implementation of Deep Learning for Deep Belief Networks. The learned model is stored in {@link DeepBeliefNetwork} neural network.";
    }
}
