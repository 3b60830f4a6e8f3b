package dbn.classifier.neural;

import dbn.convert.Converter;

import mulan.classifier.MultiLabelLearnerBase;
import mulan.classifier.MultiLabelOutput;

import weka.core.Instances;

/**
 * A general abstract representation of a learner using neural networks.
 * 
 */
public abstract class Learner extends MultiLabelLearnerBase {

    /**
     * False if the learner doesn't get any Deep Belief Neural Network and true
     * else.
     */
    private boolean _isDBNSet;
    /**
     * The number of training epochs, where the network is trained with the
     * backprop algorithm. Default is 10.
     */
    protected int _bpEpochs;
    /**
     * The number of training epochs, where the network is trained with the
     * greedy algorithm. Default is 100.
     */
    protected int _greedyEpochs;
    /**
     * The threshold that explains the accuracity. Default is -1 (not set).
     */
    protected double _threshold;
    /**
     * A Deep Belief Network (DBN). The type set is set dynamically by using
     * {@link #setDBN(DeepBeliefNetwork) setDBN}.
     */
    protected DeepBeliefNetwork _nn;

    /**
     * Creates a new Learner without any training.
     */
    public Learner() {
        // A threshold of -1 means unset. The setter never stores zero or less, so only this
        // default marks the unset state.
        _bpEpochs = 10;
        _greedyEpochs = 100;
        _threshold = -1;
        _isDBNSet = false;
    }

    /**
     * By using the method {@link #setDBN(DeepBeliefNetwork) setDBN}
     * the learner's neural network stracture is passed here.
     * 
     * @param dbn
     *            the DBN representation of the learned model.
     * @throws NullPointerException
     *             if the passed argument is null.
     */
    public void setDBN(DeepBeliefNetwork dbn) {
        // A null network throws, and _isDBNSet stays unchanged.
        if (dbn == null) {
            throw new NullPointerException();
        }
        this._nn = dbn;
        _isDBNSet = true;
    }

    /**
     * It states the number of training epochs for the Backprop algorithm.
     * Default is 10.
     *
     * @param epochs
     * @throws IllegalArgumentException
     *             if the passed number is not positive.
     */
    public void setBPEpochs(int epochs) {
        // Epochs must be at least 1.
        if (epochs <= 0) {
            throw new IllegalArgumentException("The number of training epochs must be greater than zero. Entered value is : " + epochs);
        } else {
            this._bpEpochs = epochs;
        }
    }

    /**
     * It states the number of training epochs for the Greedy algorithm. Default
     * is 100.
     *
     * @param epochsPerLayer
     * @throws IllegalArgumentException
     *             if the passed number is not positive.
     */
    public void setPreTrainingEpochs(int epochsPerLayer) {
        // Epochs per RBM must be at least 1.
        if (epochsPerLayer <= 0) {
            throw new IllegalArgumentException("The number of training epochs "
                    + " for every RBM must be greater than zero. "
                    + "Entered value is : " + epochsPerLayer);
        } else {
            this._greedyEpochs = epochsPerLayer;
        }
    }

    /**
     * Sets the momentum coefficient for all RBMs that consist the DBN.
     *
     * @param momentum
     *            the momentum coefficient in the interval (0,1].
     * @throws IllegalArgumentException
     *             if the passed number is not in the interval (0,1].
     */
    public void setMomentum(double momentum) {
        // Accepts values in (0, 1] and writes them into every RBM, so setDBN must be called first.
        if (momentum <= 0 || momentum > 1) {
            throw new IllegalArgumentException("The momentum must "
                    + "be greater than 0 and no more than 1. Entered value is : "
                    + momentum);
        } else {
            for (int i = 0; i < _nn.getNumRBMs(); i++) {
                _nn.getRBM(i).setMomentum(momentum);
            }
        }
    }

    /**
     * Sets the learning rate for all training methods for the DBN.
     *
     * @param learningRate
     *            the learning rate to be used by this network's RBMs in the interval (0,1].
     * @throws IllegalArgumentException
     *             if the learning rate is not in the interval (0,1].
     */
    public void setLearningRate(double learningRate) {
        // Accepts values in (0, 1] and writes them into every RBM, so setDBN must be called first.
        // buildInternal reads the value back through getLearningRate.
        if (learningRate <= 0 || learningRate > 1) {
            throw new IllegalArgumentException("The learning rate must "
                    + "be greater than 0 and no more than 1. Entered value is : "
                    + learningRate);
        } else {
            for (int i = 0; i < _nn.getNumRBMs(); i++) {
                _nn.getRBM(i).setLearningRate(learningRate);
            }
        }
    }

    /**
     * Sets the weights decay regularization cost term.
     *
     * @param weightCost
     *            the regularization cost term in the interval (0,1].
     * @throws IllegalArgumentException
     *             if the weights decay regularization cost term is not in the interval (0,1].
     */
    public void setWeightCost(double weightCost) {
        // Accepts values in (0, 1] and writes them into every RBM, so setDBN must be called first.
        if (weightCost <= 0 || weightCost > 1) {
            throw new IllegalArgumentException("The weights decay regularization cost term "
                    + "must be greater than 0 and no more than 1. "
                    + "The passed  value is : " + weightCost);
        } else {
            for (int i = 0; i < _nn.getNumRBMs(); i++) {
                _nn.getRBM(i).setWeightCost(weightCost);
            }
        }
    }

    /**
     * Sets the threshold that explains the accuracity. Default is -1.0.
     *
     * @param threshold the value of the threshold.
     * @throws IllegalArgumentException
     *             if the threshold is not in the interval (0,1].
     */
    public void setThreshold(double threshold) {
        // Accepts only values in (0, 1]. A valid threshold is also passed to Converter through a
        // static call.
        if (threshold <= 0 || threshold > 1) {
            throw new IllegalArgumentException("The threshold "
                    + "must be greater than 0 and no more than 1. "
                    + "The passed  value is : " + threshold);
        } else {
            this._threshold = threshold;
            Converter.SetThreshold(threshold);
        }
    }

    /**
     * Returns the total number of training epochs of the Backprop algorithm.
     *
     * @return the number of the epochs.
     */
    public int getEpochs() {
        return this._bpEpochs;
    }

    /**
     * Gets the momentum coefficient of DBN's first RBM. All the RBMs has the
     * same momentum term.
     *
     * @return the momentum term.
     */
    public double getMomentum() {
        // Reads RBM 0 only, since the setter writes the same value into every RBM.
        return this._nn.getRBM(0).getMomentum();
    }

    /**
     * Gets the learning rate term of the DBN's first RBM. All the RBMs has the
     * same learning rate term.
     *
     * @return the learning rate term.
     */
    public double getLearningRate() {
        return this._nn.getRBM(0).getLearningRate();
    }

    /**
     * Gets the weights decay regularization cost term of the DBN's first RBM. All the RBMs has the
     * same weights decay regularization cost term.
     *
     * @return the weights decay regularization cost term.
     */
    public double getWeightCost() {
        return this._nn.getRBM(0).getWeightCost();
    }

    /**
     * Returns the threshold of the network that explains the accuracity.
     *
     * @return value of threshold.
     * @throws NullPointerException if the threshold has not been set.
     */
    public double getThreshold() {
        // Throws while unset. LearningManager relies on this exception to decide whether to wrap
        // the learner in OneThreshold.
        if (_threshold < 0) {
            throw new NullPointerException("Threshold has not set!");
        }
        return this._threshold;
    }

    /**
     * Returns true if the DBN has been set and false else.
     *
     * @return true or false.
     */
    public boolean isSetNN() {
        return this._isDBNSet;
    }

    /**
     * The DBN of the learner.
     *
     * @return a {@link DeepBeliefNetwork}, if one has been set.
     * @throws NullPointerException
     *             if no network has been set.
     */
    public DeepBeliefNetwork getLearnedDBN() throws NullPointerException {
        // Throws until setDBN has been called. After building, this returns the network replaced
        // by training.
        if (!isSetNN()) {
            throw new NullPointerException("The Deep Belief Network has not set!");
        } else {
            return _nn;
        }
    }

    /**
     * Returns one output per instance, in order. An empty set gives an empty array.
     */
    public MultiLabelOutput[] makePrediction(Instances instances) throws Exception {
        MultiLabelOutput[] mlo = new MultiLabelOutput[instances.numInstances()];
        for (int i = 0; i < instances.numInstances(); i++) {
            mlo[i] = makePrediction(instances.instance(i));
        }

        return mlo;

    }
}
