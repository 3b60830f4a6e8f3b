package dbn.classifier.neural;

import com.galnefen.jaRBM.Layers.Layer;
import com.galnefen.jaRBM.Layers.LinearLayer;
import com.galnefen.jaRBM.Layers.StochasticBinaryLayer;
import com.galnefen.jaRBM.Math.Matrix;
import com.galnefen.jaRBM.RBM;
import com.galnefen.jaRBM.RBMImpl;
import com.galnefen.jaRBM.RBMNet;

import java.util.ArrayList;
import java.util.List;

import mulan.classifier.neural.model.ActivationTANH;
import mulan.classifier.neural.model.NeuralNet;
import mulan.classifier.neural.model.Neuron;

/**
 * This class uses the {@link RBMNet} class in order to form a Deep Belief
 * Network, a network with more than one {@link RBM} units.
 *
 */
public class DeepBeliefNetwork extends RBMNet implements NeuralNet, Cloneable {

    double[] lastInput = null;

    /**
     * Each entry is the unit count of one layer. The first two entries form RBM 0 with a linear
     * visible layer, and each later entry adds a binary RBM on top. For example, {10, 20, 30, 5}
     * gives RBMs of 10x20, 20x30 and 30x5. At least 3 entries are required.
     */
    public DeepBeliefNetwork(int[] numUnitPerLayer) {
        super(new RBMImpl(new LinearLayer(numUnitPerLayer[0]), new StochasticBinaryLayer(numUnitPerLayer[1])));

        if (numUnitPerLayer == null || numUnitPerLayer.length < 3) {
            throw new IllegalArgumentException("Deep Belief Network must have at least 3 layers.");
        }

        Layer hiddenLayer = super.getRBM(0).getHiddenLayer();

        for (int i = 2; i < numUnitPerLayer.length; i++) {
            int numHiddenUnits = numUnitPerLayer[i];

            // The new RBM's visible layer is built from a clone of the previous hidden layer, so
            // the sizes of adjacent RBMs match.
            Layer visibleLayer = hiddenLayer.clone();
            hiddenLayer = new StochasticBinaryLayer(numHiddenUnits);

            try {
                super.AddRBM(new RBMImpl(visibleLayer, hiddenLayer));
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds a network from clones of every RBM of the given net, in the same order.
     */
    public DeepBeliefNetwork(RBMNet rbmnet) throws Exception {
        super(rbmnet.getRBM(0).clone());
        for (int i = 1; i < rbmnet.getNumRBMs(); i++) {
            AddRBM(rbmnet.getRBM(i).clone());
        }
    }

    public int getNetInputSize() {
        return getRBM(0).getNumVisibleUnits();
    }

    public int getNetOutputSize() {
        return getRBM(getNumRBMs() - 1).getNumHiddenUnits();
    }

    /**
     * A network of n RBMs has n + 1 layers: the input layer plus one hidden layer per RBM.
     */
    public int getLayersCount() {
        return getNumRBMs() + 1;
    }

    /**
     * Each bias of the chosen layer becomes one TANH neuron with dim inputs. Indices at or beyond
     * the RBM count are clamped to the last RBM and use its visible layer.
     */
    public List<Neuron> getLayerUnits(int layerIndex) {
        List<Neuron> neurons = new ArrayList<Neuron>();

        boolean last;
        if (last = layerIndex >= getNumRBMs()) {
            layerIndex = getNumRBMs() - 1;
        }

        Layer layer = last ? getRBM(layerIndex).getVisibleLayer() : getRBM(layerIndex).getHiddenLayer();

        int dim = last ? getRBM(layerIndex - 1).getNumVisibleUnits() : getRBM(layerIndex).getNumVisibleUnits();

        for (double bias : layer.getBiases()) {
            neurons.add(new Neuron(new ActivationTANH(), dim, bias));
        }
        return neurons;
    }

    /**
     * Forward from the input layer to the output through all the layers of the
     * network.
     *
     * @param inputPattern the input through the input layer has been sent to
     * the network.
     * @return the output of the output layer after the execution of the
     * feedforward algorithm.
     * @throws IllegalArgumentException if the input pattern does not match the
     * input layer of the network's dimentions.
     */
    public double[] feedForward(double[] inputPattern) {
        return feedForward(inputPattern, getNumRBMs() - 1);
    }

    /**
     * Forward from the input layer to the chosen hidden layer of the network.
     *
     * @param inputPattern the input through the input layer has been sent to
     * the network.
     * @param lastRBMIndex the index of the last RBM through witch the activities
     * will forward.
     * @return the output of the chosen RBM's hidden layer after the execution
     * of the feedforward algorithm.
     * @throws IllegalArgumentException if the input pattern does not match the
     * input layer of the network's dimentions.
     * @throws ArrayIndexOutOfBoundsException if the RBM index is invalid.
     */
    public double[] feedForward(double[] inputPattern, int lastRBMIndex) {

        // Valid indices run from 0 to getNumRBMs() - 1.
        if (lastRBMIndex >= getNumRBMs() || lastRBMIndex < 0) {
            throw new ArrayIndexOutOfBoundsException("Invalide RBM index!");
        }

        if (inputPattern == null || inputPattern.length < getNetInputSize()) {
            throw new IllegalArgumentException("Input pattern does not match input dimantions!");
        }

        // Patterns longer than the input layer are cut to their leading entries, assuming labels
        // come last. With an input size of 4, a pattern of length 6 uses its first 4 values.
        double[] input = new double[getNetInputSize()];
        if (input.length < inputPattern.length) {//remove labels
            System.arraycopy(inputPattern, 0, input, 0, input.length);
        } else {
            input = inputPattern.clone();
        }

        // The full pattern, labels included, is copied and kept so that getOutput can repeat this
        // pass.
        lastInput = inputPattern.clone();

        double[] output = input.clone();
        for (int i = 0; i <= lastRBMIndex; i++) {
            // Each RBM's hidden activities become the next RBM's visible data.
            output = getRBM(i).getHiddenActivitiesFromVisibleData(output);
        }

        return output;
    }

    /**
     * Activities of 0.5 or more map to true.
     */
    public boolean[] generateFeedForwardUnits(double[] input) {
        double[] hiddenActivities = super.GenerateHiddenUnits(input);
        boolean[] output = new boolean[hiddenActivities.length];

        for (int i = 0; i < output.length; i++) {
            output[i] = hiddenActivities[i] >= 0.5;
        }

        return output;
    }

    /**
     * Computes visible activities from the chosen RBM back towards the
     * network's input layer.
     *
     * @param inputPattern the pattern of the chosen RBM's hidden layer to
     * propagate backwards.
     * @param fromRBMIndex the index of the RBM where the reconstruction starts.
     * @return the visible activities of the first RBM, the input layer.
     * @throws IllegalArgumentException if the input pattern is shorter than the
     * hidden layer of the chosen RBM.
     * @throws ArrayIndexOutOfBoundsException if the RBM index is invalid.
     */
    public double[] feedBackward(double[] inputPattern, int fromRBMIndex) {
        // Valid indices run from 0 to getNumRBMs() - 1.
        if (fromRBMIndex >= getNumRBMs() || fromRBMIndex < 0) {
            throw new ArrayIndexOutOfBoundsException("Invalide RBM index!");
        }

        if (inputPattern == null || inputPattern.length < getRBM(fromRBMIndex).getNumHiddenUnits()) {
            throw new IllegalArgumentException("Input pattern does not match input dimantions!");
        }

        double[] input = new double[getRBM(fromRBMIndex).getNumHiddenUnits()];
        if (input.length < inputPattern.length) {
            System.arraycopy(inputPattern, 0, input, 0, input.length);
        } else {
            input = inputPattern;
        }
        // Here the caller's array itself is kept, not a copy, so later changes to it by the caller
        // affect getOutput.
        lastInput = inputPattern;

        double[] output = input.clone();
        for (int i = fromRBMIndex; i >= 0; i--) {
            // Each RBM's visible activities become the hidden data of the RBM below.
            output = getRBM(i).getVisibleActivitiesFromHiddenData(output);
        }

        return output;
    }

    /**
     * Computes visible activities starting from the last RBM of the network.
     *
     * @param inputPattern the pattern to propagate backwards.
     * @return the output of the feedbackward algorithm.
     * @throws IllegalArgumentException if the input pattern is shorter than the
     * output layer of the network.
     */
    public double[] feedBackward(double[] inputPattern) {
        return feedBackward(inputPattern, getNumRBMs() - 1);
    }

    /**
     * Activities of 0.5 or more map to true.
     */
    public boolean[] generateFeedBackwardUnits(double[] input) {
        double[] visibleActivities = super.GenerateVisibleUnits(input);
        boolean[] output = new boolean[visibleActivities.length];

        for (int i = 0; i < output.length; i++) {
            output[i] = visibleActivities[i] >= 0.5;
        }

        return output;
    }

    /**
     * Repeats the full forward pass on the last pattern given to a feed method. Before any call,
     * lastInput is null and feedForward throws IllegalArgumentException.
     */
    public double[] getOutput() {
        return feedForward(lastInput);
    }

    /**
     * Clears lastInput and gives every RBM new layer objects of the same sizes and kinds as the
     * constructor: a linear visible layer for the first RBM and binary layers everywhere else.
     */
    public void reset() {
        lastInput = null;
        boolean first = true;
        for (RBM rbm : _arrlistRBMs) {
            int vunits = rbm.getNumVisibleUnits();
            int hunits = rbm.getNumHiddenUnits();
            Layer vlayer;
            if (first) {
                vlayer = new LinearLayer(vunits);
                first = false;
            } else {
                vlayer = new StochasticBinaryLayer(vunits);
            }
            Layer hlayer = new StochasticBinaryLayer(hunits);
            rbm.setVisibleLayerType(vlayer);
            rbm.setHiddenLayerType(hlayer);
        }
    }

    @Override
    public DeepBeliefNetwork clone() {
        DeepBeliefNetwork mydbn;

        try {
            mydbn = new DeepBeliefNetwork(this);
        } catch (Exception ex) {
            int[] layers = new int[this.getNumRBMs() + 1];
            layers[0] = getRBM(0).getNumVisibleUnits();
            for (int i = 1; i < layers.length; i++) {
                layers[i] = this.getRBM(i - 1).getNumHiddenUnits();
            }

            mydbn = new DeepBeliefNetwork(layers);

            for (int i = 0; i < this.getNumRBMs(); i++) {
                try {
                    mydbn.setRBM(this.getRBM(i), i);
                } catch (Exception ex2) {
                }
            }
        }
        mydbn.setConnectionWeightVector(this.getConnectionWeightVector());
        return mydbn;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("WEIGHTS:");
        for (int i = 0; i < getNumRBMs(); i++) {
            sb.append("\nRBM ").append(i + 1).append(": (");
            sb.append(getRBM(i).getNumVisibleUnits()).append(", ");
            sb.append(getRBM(i).getNumHiddenUnits()).append(")\n");
            sb.append(Matrix.toString(getRBM(i).getConnectionWeights()));
        }
        return sb.toString();
    }
}
