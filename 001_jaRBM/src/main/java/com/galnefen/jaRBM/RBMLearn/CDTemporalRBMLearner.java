/*
 * Trains a Temporal RBM by one-step contrastive divergence, from historical visible slices and a
 * batch of target output slices. The batch Learn runs a positive phase on the data, samples hidden
 * states, and reconstructs the output once to get the negative phase. It then updates, in order,
 * the output weights, each slice's historical weights, each slice's autoregressive weights, the
 * hidden biases and the output biases. Each update keeps its applied increment in a per-learner
 * field, which the next call uses for momentum, so one learner instance should stay paired with
 * one model across calls.
 */
package com.galnefen.jaRBM.RBMLearn;

import com.galnefen.jaRBM.Math.Matrix;
import com.galnefen.jaRBM.TemporalRBM;

/**
 * Bells and whistles for updating variable visible and hidden biases and such
 * when playing around with such advanced concepts such as modelling time series
 * 
 * @see TemporalRBM
 */
public class CDTemporalRBMLearner
{
	/**
	 * The model whose weight and bias arrays the update methods read and add increments into.
	 */
	private TemporalRBM trbm;
	
	// previous updates, used for momentum
	private double[][] prevVisibleOutputWeightUpdates;
	/**
	 * Indexed by historical time slice first, matching getVisibleHistoricalWeights(t) and
	 * getAutoRegressiveWeights(t).
	 */
	private double[][][] prevVisibleHistoricalWeightUpdates;
	private double[][][] prevAutoRegressiveWeightUpdates;
	private double[] prevHiddenLayerBiasUpdates;
	private double[] prevVisibleOutputLayerBiasUpdates;

	/**
	 * Sets every momentum term to zero, so the first call to Learn applies no momentum.
	 */
	public CDTemporalRBMLearner(TemporalRBM someTemporalRBM)
	{
		this.trbm = someTemporalRBM;
		prevVisibleOutputWeightUpdates = Matrix.zero(trbm.getVisibleOutputLayerWeights());
		// One slot per historical time slice; each slot is filled in the loop below.
		prevVisibleHistoricalWeightUpdates = new double[trbm.getNumHistoricalTimeSlices()][][];
		prevAutoRegressiveWeightUpdates = new double[trbm.getNumHistoricalTimeSlices()][][];
		
		for (int t = 0; t < trbm.getNumHistoricalTimeSlices(); t++)
		{
			prevVisibleHistoricalWeightUpdates[t] = Matrix.zero(trbm.getVisibleHistoricalWeights(t));
			prevAutoRegressiveWeightUpdates[t] = Matrix.zero(trbm.getAutoRegressiveWeights(t));
		}
		
		// Java zero-fills these arrays, and their lengths match the hidden and output layer unit
		// counts.
		prevHiddenLayerBiasUpdates = new double[trbm.getHiddenLayer().getNumUnits()];
		prevVisibleOutputLayerBiasUpdates = new double[trbm.getVisibleOutputLayer().getNumUnits()];
	}
	
	/**
	 * Function for training a CDTemporalRBM on the training data given for visible historical data
	 * and visible output data from a single time step
	 * 
	 * @param visibleHistoricalData double[][] Data for each of the historical time slices to be used as input
	 * @param visibleOutputData double[] The data for the time slice we want to model the output value
	 * @return The mean squared error of this training example
	 */
	
	public double Learn(double[][] visibleHistoricalData, double[] visibleOutputData)
	{
		// Wraps each slice into a one-row batch, giving the [t][d][v] shape with d fixed at 1.
		double[][][] batchVisibleHistoricalData = new double[trbm.getNumHistoricalTimeSlices()][][];
		double[][] batchVisibleOutputData;
		
		for (int t = 0; t < trbm.getNumHistoricalTimeSlices(); t++)
		{
			double[][] batchAtTime = new double[1][];
			batchAtTime[0] = visibleHistoricalData[t];
			
			batchVisibleHistoricalData[t] = batchAtTime;
		}
		
		batchVisibleOutputData = new double[1][];
		batchVisibleOutputData[0] = visibleOutputData;
		
		return Learn(batchVisibleHistoricalData, batchVisibleOutputData);
	}	
	
	/**
	 * Learn a Temporal RBM from a batch of visible historical data [t][d][v] 
	 * and visible output data [d][v] vectors from the examples
	 *  
	 * @param visibleHistoricalData double[][][] 3-dimensional array of historical example vectors to learn a batch 
	 *                                           of visible historical data
	 * @param visibleOutputData double[][] 2-dimensional array of visible output data example vectors to learn target
	 *                                           output data
	 * @return The mean squared error between the visible output data and its reconstruction
	 */
	
	public double Learn(double[][][] visibleHistoricalData, double[][] visibleOutputData)
	{
		
		// positive phase
		double[][] vbMatrix = trbm.getAutoRegressiveVisibleActivitiesFromHistoricalData(visibleHistoricalData);
		// vbMatrix is the dynamic visible bias from the history. It may be null, and later steps
		// check for that.
		double[][] hiddenActivities = trbm.getHiddenActivitiesFromVisibleData(visibleHistoricalData, visibleOutputData);
		// Binary or sampled hidden states are used to drive the reconstruction, while the mean
		// activities feed the output weight update.
		double[][] hiddenData = trbm.getHiddenLayer().generateData(hiddenActivities);
		
		// negative phase
		double[][] negPhaseVisibleOutputData = trbm.getVisibleOutputActivitiesFromHiddenData(hiddenData, vbMatrix);
		// Only the output slice is reconstructed. The history is fed unchanged to both phases.
		double[][] negPhaseHiddenActivities  = trbm.getHiddenActivitiesFromVisibleData(visibleHistoricalData, negPhaseVisibleOutputData);

		// The update matrix is changed in place by updateVisibleOutputWeights into the increment
		// it applies. Storing it afterwards makes the next call's momentum use that increment, and
		// the stored value must not be replaced before the update reads the old one.
		double[][] visibleOutputWeightUpdates = getVisibleHiddenWeightUpdates(trbm.getVisibleOutputLayerWeights(), visibleOutputData, hiddenActivities, negPhaseVisibleOutputData, negPhaseHiddenActivities);
		
		updateVisibleOutputWeights(visibleOutputWeightUpdates);
		prevVisibleOutputWeightUpdates = visibleOutputWeightUpdates;			
		
		for (int t = 0; t < trbm.getNumHistoricalTimeSlices(); t++)
		{
			// The history serves as both positive and negative visible data, so the difference
			// comes only from the hidden side: hiddenData against negPhaseHiddenActivities.
			double[][] historicalWeightUpdates = getVisibleHiddenWeightUpdates(trbm.getVisibleHistoricalWeights(t), visibleHistoricalData[t], hiddenData, visibleHistoricalData[t], negPhaseHiddenActivities);
		
			updateHistoricalWeights(t, historicalWeightUpdates);
			prevVisibleHistoricalWeightUpdates[t] = historicalWeightUpdates;
		}
		
		// removes the static and dynamic visible biases before learning the autoregressive weights
		double[][] posUnbiasedOutput = Matrix.subtract(visibleOutputData, trbm.getVisibleOutputLayer().getBiases());
		double[][] negUnbiasedOutput = Matrix.subtract(negPhaseVisibleOutputData, trbm.getVisibleOutputLayer().getBiases());

		// With no autoregressive history, only the static biases are removed.
		if (vbMatrix != null)
		{
			posUnbiasedOutput = Matrix.subtract(posUnbiasedOutput, vbMatrix);
			negUnbiasedOutput = Matrix.subtract(negUnbiasedOutput, vbMatrix);
		}
		
		for (int t = 0; t < trbm.getNumHistoricalTimeSlices(); t++)
		{
			// The unbiased outputs take the hidden-activity slot, so the product is history by
			// output. Because the same history multiplies both phases, the subtracted biases
			// cancel in the difference. The update equals history transposed times (data minus
			// reconstruction), divided by the batch size.
			double[][] autoRegressiveWeightUpdates = getVisibleHiddenWeightUpdates(trbm.getAutoRegressiveWeights(t), visibleHistoricalData[t], posUnbiasedOutput, visibleHistoricalData[t], negUnbiasedOutput);
			updateAutoRegressiveWeights(t, autoRegressiveWeightUpdates);
			prevAutoRegressiveWeightUpdates[t] = autoRegressiveWeightUpdates;
		}

		// Uses the sampled hidden states for the positive phase, not the mean activities.
		double[] hiddenLayerBiasUpdates = getHiddenLayerBiasUpdates(hiddenData, negPhaseHiddenActivities);
		updateHiddenLayerBiases(hiddenLayerBiasUpdates);
		prevHiddenLayerBiasUpdates = hiddenLayerBiasUpdates;
		
		// vbMatrix is passed so the dynamic biases can be subtracted per example when present.
		double[] visibleOutputLayerBiasUpdates = getVisibleOutputLayerBiasUpdates(visibleOutputData, negPhaseVisibleOutputData, vbMatrix);
		updateVisibleLayerBiases(visibleOutputLayerBiasUpdates);
		prevVisibleOutputLayerBiasUpdates = visibleOutputLayerBiasUpdates;

		// Error of the single reconstruction against the target output, computed after all
		// parameters have changed.
		return Matrix.getMeanSquaredError(visibleOutputData, negPhaseVisibleOutputData);
	}
	
	/**
	 * Computes the CD gradient (data transposed times hidden minus generated transposed times
	 * negative hidden), divided by the number of rows in data. The result's shape is taken from
	 * connectionWeights, and the weights are only read, not changed.
	 */
	public static double[][] getVisibleHiddenWeightUpdates(double[][] connectionWeights, double[][] data, double[][] hiddenActivities, double[][] generatedData, double[][] negativePhaseHiddenActivities)
	{	
		double[][] weightUpdates;
		
		int numVisibleUnits = connectionWeights.length;
		int numHiddenUnits = connectionWeights[0].length;
		weightUpdates = new double[numVisibleUnits][numHiddenUnits];
		
		// Here, we have the step directly following Gibbs sampling, where we do an outer product between
		// the generated data and its corresponding hidden activities
		
		double[][] positivePhaseProduct = Matrix.transposeMultiply(data, hiddenActivities);
		double[][] negativePhaseProduct = Matrix.transposeMultiply(generatedData, negativePhaseHiddenActivities);
		
		for (int v = 0; v < numVisibleUnits; v++)
		{
			for (int h = 0; h < numHiddenUnits; h++)
			{
				// Dividing by data.length turns the summed outer products into a per-example
				// average.
				weightUpdates[v][h] = (positivePhaseProduct[v][h] - negativePhaseProduct[v][h])/data.length;
			}
		}
		
		return weightUpdates;
	}
	
	/**
	 * Per hidden unit, the difference of the two phases' totals over the batch, divided by the
	 * batch size. The totals are indexed by unit h, so sumRows must yield one value per hidden
	 * unit.
	 */
	public double [] getHiddenLayerBiasUpdates(double[][] hiddenData, double[][] negPhaseHiddenData)
	{
		int numHiddenUnits = trbm.getHiddenLayer().getNumUnits();
		double numDataVectors = hiddenData.length;
		
		double[] hiddenBiasesPosPhase;
		double[] hiddenBiasesNegPhase;
		
		hiddenBiasesPosPhase = Matrix.sumRows(hiddenData);
		hiddenBiasesNegPhase = Matrix.sumRows(negPhaseHiddenData);
		
		double[] hiddenLayerBiasUpdates = new double[numHiddenUnits];
		
		for (int h = 0; h < numHiddenUnits; h++)
		{
			hiddenLayerBiasUpdates[h] = (hiddenBiasesPosPhase[h] - hiddenBiasesNegPhase[h]) / numDataVectors;
		}
		
		return hiddenLayerBiasUpdates;
	}
	
	/**
	 * Both phases subtract the same static bias and, if present, the same dynamic bias for each
	 * example, so these cancel in the difference. The update is the mean of (data minus
	 * reconstruction) per unit. Worked example with two examples, outputs 1 and 1, reconstructions
	 * 0.5 and 0.3, and static bias 0.2: the positive sum is 1.6, the negative sum is 0.4, and the
	 * update is 1.2/2 = 0.6.
	 */
	public double[] getVisibleOutputLayerBiasUpdates(double[][] visibleOutputData, double[][] negPhaseVisibleOutputData, double[][] dynamicVisibleBiases)
	{		
		int numVisibleOutputUnits = trbm.getVisibleOutputLayer().getNumUnits();
		int numDataVectors = visibleOutputData.length;

		double[] dynamicVisibleBiasesPosPhase = new double[numVisibleOutputUnits];
		double[] staticVisibleBiases = trbm.getVisibleOutputLayer().getBiases();
		
		// A null dynamic bias means no autoregressive contribution, so only the static bias is
		// removed.
		if (dynamicVisibleBiases == null)
		{
			for (int v = 0; v < numVisibleOutputUnits; v++)
			{
				for (int d = 0; d < numDataVectors; d++)
				{
					dynamicVisibleBiasesPosPhase[v] += visibleOutputData[d][v] - staticVisibleBiases[v];
				}
			}			
		}
		else
		{
			for (int v = 0; v < numVisibleOutputUnits; v++)
			{
				for (int d = 0; d < numDataVectors; d++)
				{
					dynamicVisibleBiasesPosPhase[v] += visibleOutputData[d][v] - staticVisibleBiases[v] - dynamicVisibleBiases[d][v];
				}
			}	
		}
		
		double[] dynamicVisibleBiasesNegPhase = new double[numVisibleOutputUnits];

		// Calculate negative phase biases
		if (dynamicVisibleBiases == null)
		{
			for (int v = 0; v < numVisibleOutputUnits; v++)
			{
				for (int d = 0; d < numDataVectors; d++)
				{
					dynamicVisibleBiasesNegPhase[v] += negPhaseVisibleOutputData[d][v] - staticVisibleBiases[v];
				}
			}						
		}
		else
		{
			for (int v = 0; v < numVisibleOutputUnits; v++)
			{
				for (int d = 0; d < numDataVectors; d++)
				{
					dynamicVisibleBiasesNegPhase[v] += negPhaseVisibleOutputData[d][v] - staticVisibleBiases[v] - dynamicVisibleBiases[d][v];
				}
			}			
		}
		
		
		
		// The two above steps subtract out the static and dynamic biases from the positive and negative phases.
		// Once these have been found, proceed with calculating the actual bias updates
		
		double[] visibleOutputLayerBiasUpdates = new double[dynamicVisibleBiasesNegPhase.length];

		for (int v = 0; v < numVisibleOutputUnits; v++)
		{
			visibleOutputLayerBiasUpdates[v] =  (dynamicVisibleBiasesPosPhase[v] - dynamicVisibleBiasesNegPhase[v])/numDataVectors;
		}
		
		return visibleOutputLayerBiasUpdates;
	}
	
	/**
	 * The increment is momentum times the previous increment, plus learning rate times the update,
	 * minus weight cost times the current weight. The weight cost term sits outside the learning
	 * rate scaling. Worked example: momentum 0.9, prev 0.1, rate 0.01, update 2, cost 0.001 and
	 * weight 0.5 give 0.09 + 0.02 - 0.0005 = 0.1095, so the weight becomes 0.6095.
	 */
	public void updateVisibleOutputWeights(double[][] visibleOutputWeightUpdates)
	{
		double learningRate = trbm.getLearningRate();
		double weightCost = trbm.getWeightCost();
		double momentum = trbm.getMomentum();
		
		double[][] currentVisibleOutputWeights = trbm.getVisibleOutputLayerWeights();
		
		for (int v = 0; v < visibleOutputWeightUpdates.length; v++)
		{
			for (int h = 0; h < visibleOutputWeightUpdates[v].length; h++)
			{
				// Overwrites the caller's update entry with the increment, which Learn then keeps
				// as the momentum term.
				visibleOutputWeightUpdates[v][h] = momentum * prevVisibleOutputWeightUpdates[v][h] + learningRate * visibleOutputWeightUpdates[v][h] - weightCost * currentVisibleOutputWeights[v][h];
				currentVisibleOutputWeights[v][h] = currentVisibleOutputWeights[v][h] + visibleOutputWeightUpdates[v][h];
			}
		}
	}
	
	/**
	 * Same rule as the output weights, using slice t's own previous increment. Rows and columns
	 * are bounded by the current weights, not by the update matrix.
	 */
	public void updateHistoricalWeights(int historicalTimeSlice, double[][] historicalWeightUpdates)
	{
		int t = historicalTimeSlice;
		double learningRate = trbm.getLearningRate();
		double weightCost = trbm.getWeightCost();
		double momentum = trbm.getMomentum();
		
		double[][] currentVisibleHistoricalWeights = trbm.getVisibleHistoricalWeights(t);
		
		for (int v = 0; v < currentVisibleHistoricalWeights.length; v++)
		{
			for (int h = 0; h < currentVisibleHistoricalWeights[v].length; h++)
			{
				historicalWeightUpdates[v][h] = momentum * prevVisibleHistoricalWeightUpdates[t][v][h] + learningRate * historicalWeightUpdates[v][h] - weightCost * currentVisibleHistoricalWeights[v][h];
				currentVisibleHistoricalWeights[v][h] = currentVisibleHistoricalWeights[v][h] + historicalWeightUpdates[v][h];
			}
		}
	}
		
	/**
	 * The increment rule is the same for the history-to-output weights of slice t. vhis indexes
	 * historical visible units and vout indexes output units.
	 */
	public void updateAutoRegressiveWeights(int historicalTimeSlice, double[][] autoRegressiveWeightUpdates)
	{
		int t = historicalTimeSlice;
		double learningRate = trbm.getLearningRate();
		double weightCost = trbm.getWeightCost();
		double momentum = trbm.getMomentum();
		
		double[][] currentAutoRegressiveWeights = trbm.getAutoRegressiveWeights(t);
		
		for (int vhis = 0; vhis < currentAutoRegressiveWeights.length; vhis++)
		{
			for (int vout = 0; vout < currentAutoRegressiveWeights[vhis].length; vout++)
			{
				autoRegressiveWeightUpdates[vhis][vout] = momentum * prevAutoRegressiveWeightUpdates[t][vhis][vout] + learningRate * autoRegressiveWeightUpdates[vhis][vout] - weightCost * currentAutoRegressiveWeights[vhis][vout];
				currentAutoRegressiveWeights[vhis][vout] = currentAutoRegressiveWeights[vhis][vout] + autoRegressiveWeightUpdates[vhis][vout];
			}
		}
	}
	
	/**
	 * Biases receive the same momentum and decay rule as the weights, so weight cost also pulls
	 * each bias toward zero.
	 */
	public void updateHiddenLayerBiases(double[] hiddenLayerBiasUpdates)
	{
		double learningRate = trbm.getLearningRate();
		double weightCost = trbm.getWeightCost();
		double momentum = trbm.getMomentum();
		
		double[] currentHiddenLayerBiases = trbm.getHiddenLayer().getBiases();

		for (int h = 0; h < currentHiddenLayerBiases.length; h++)
		{
			// Overwrites the update with the applied increment, which Learn stores in
			// prevHiddenLayerBiasUpdates.
			hiddenLayerBiasUpdates[h] = momentum * prevHiddenLayerBiasUpdates[h] + learningRate * hiddenLayerBiasUpdates[h] - weightCost * currentHiddenLayerBiases[h];
			currentHiddenLayerBiases[h] = currentHiddenLayerBiases[h] + hiddenLayerBiasUpdates[h];
		}
	}
	
	/**
	 * Applies the increment rule to the static output biases. The dynamic biases are not touched
	 * here.
	 */
	public void updateVisibleLayerBiases(double[] visibleOutputLayerBiasUpdates)
	{
		double learningRate = trbm.getLearningRate();
		double weightCost = trbm.getWeightCost();
		double momentum = trbm.getMomentum();
		
		double[] currentVisibleOutputLayerBiases = trbm.getVisibleOutputLayer().getBiases();

		for (int v = 0; v < currentVisibleOutputLayerBiases.length; v++)
		{
			visibleOutputLayerBiasUpdates[v] = momentum * prevVisibleOutputLayerBiasUpdates[v] + learningRate * visibleOutputLayerBiasUpdates[v] - weightCost * currentVisibleOutputLayerBiases[v];
			currentVisibleOutputLayerBiases[v] = currentVisibleOutputLayerBiases[v] + visibleOutputLayerBiasUpdates[v];
		}
	}
	
}
