package com.galnefen.jaRBM.RBMLearn;

import com.galnefen.jaRBM.Math.Matrix;
import com.galnefen.jaRBM.RecurrentTemporalRBM;

/**
 * Learns a Recurrent Temporal RBM (RTRBM) with Contrastive Divergence. 
 * The RTRBM is learned through a cross between backpropagation and contrastive divergence, run right
 * to left: backpropagation handles the flow of information between history and future via the prev
 * matrix, and contrastive divergence trains the network and housekeeping of connection weights
 */
public class CDRecurrentTemporalRBMLearner 
{

	/**
	 * A single vector becomes a sequence of one time slice, so no error crosses between slices.
	 */
	public static double Learn(RecurrentTemporalRBM rtrbm, double[] data)
	{
		
		double[][] dataBatch = new double[1][];
		dataBatch[0] = data;
		return Learn(rtrbm, dataBatch);
	}
	
	public static double Learn(RecurrentTemporalRBM rtrbm, double[][] data)
	{
		// Defaults to one Gibbs step.
		return Learn(rtrbm, data, 1);
	}
	
	
	/**
	 * Learns an RTRBM with CD on its hidden states, backpropagating the hidden
	 * errors from right to left through the time slices.
	 * 
	 * @param rtrbm Recurrent Temporal RBM to train
	 * @param data the raw data - all timeslices at once in a big array, just concatenate them together...
	 * @param numGibbsIterations number of Gibbs sampling steps in the negative phase
	 * @return Returns the mean squared error
	 */
	
	public static double Learn(RecurrentTemporalRBM rtrbm, double[][] data, int numGibbsIterations)
	{
		// positive phase
		double[][] hiddenActivities = rtrbm.getHiddenActivitiesFromVisibleData(data);
		
		// Sampled hidden states drive the negative phase, while the positive statistics use the
		// activities.
		double[][] hiddenData = rtrbm.GenerateHiddenUnits(hiddenActivities);

		// Taken right after the positive pass; it is used at the end for the hidden-to-hidden
		// weight update.
		double[][] historyActivities = rtrbm.getHistoryActivities();
		
		// negative phase
		double[][] negPhaseVisible;
		double[][] negPhaseHidden;
		double[][] negPhaseHistory;
		
		// History is derived from the same hidden states as the visible reconstruction, before the
		// hidden layer is recomputed.
		negPhaseVisible = rtrbm.getVisibleActivitiesFromHiddenData(hiddenData);
		negPhaseHistory = rtrbm.getHistoryActivitiesFromHiddenData(hiddenData);
		negPhaseHidden = rtrbm.getHiddenActivitiesFromVisibleData(negPhaseVisible, negPhaseHistory);
		
		// further Gibbs sampling steps
		if (numGibbsIterations > 1)
		{		
			// Starts at 1 because one step was already run above. A value of 1 or less always
			// gives exactly one step.
			for (int gibbsIter = 1; gibbsIter < numGibbsIterations; gibbsIter++)
			{
				negPhaseVisible = rtrbm.getVisibleActivitiesFromHiddenData(negPhaseHidden);
				negPhaseHistory = rtrbm.getHistoryActivitiesFromHiddenData(negPhaseHidden);
				negPhaseHidden = rtrbm.getHiddenActivitiesFromVisibleData(negPhaseVisible, negPhaseHistory);
			}
		}
		
		// The derivative is taken at the positive-phase activities and scales the error arriving
		// from the later slice.
		double[][] hiddenLayerDerivatives = rtrbm.getHiddenLayer().getLayerDerivative(hiddenActivities);
		int numHidden = rtrbm.getNumHiddenUnits();
		
		// Indexed [time slice][hidden unit]. nextTimeBPError starts at zero.
		double[][] totalBackpropError = new double[data.length][numHidden];
		double[][] bpHiddenError = new double[data.length][numHidden];
		double[][] updateHiddenError = new double[data.length][numHidden];
		double[] nextTimeBPError = new double[numHidden];
		double[][] prevDownwardSWSum;
		
		// backpropagate through current timeSlice's visible and across to hidden units at the previous timeSlice
		for (int t = data.length - 1; t >= 0; t --)
		{
			for (int h = 0; h < numHidden; h++)
			{
				// error backpropagated from the following time slice
				bpHiddenError[t][h] = 
					hiddenLayerDerivatives[t][h] * nextTimeBPError[h];
				
				// contrastive divergence error: Ph(t) - Ph_neg(t)
				updateHiddenError[t][h] = 
					hiddenActivities[t][h] - negPhaseHidden[t][h];
				
				// The total error feeds both the next backward step and the hidden-to-hidden
				// weight update.
				totalBackpropError[t][h] = updateHiddenError[t][h] + bpHiddenError[t][h];
			}
			
			// the last time slice receives no backpropagated error, since nextTimeBPError starts at zero
			// One-row batch, so getPrevDownwardSWSum can take the error of a single slice.
			double[][] sliceErrorBatch = new double[1][];
			
			sliceErrorBatch[0] = totalBackpropError[t];
			
			// carry the total error of this time slice back to the previous one
			prevDownwardSWSum = rtrbm.getPrevDownwardSWSum(sliceErrorBatch);
			// Becomes the incoming error for slice t-1; after t = 0 it is not used.
			nextTimeBPError = prevDownwardSWSum[0];
		}

		double[][] weightUpdates;
		
		// The CD term is averaged over slices, while the backpropagated products added next are
		// not divided.
		weightUpdates = getConnectionWeightUpdates(rtrbm, data, hiddenActivities, negPhaseVisible, negPhaseHidden);
		
		// add the backpropagated error products
		weightUpdates = Matrix.add(weightUpdates, rtrbm.getVisibleHiddenStateProducts(data, bpHiddenError));

		// Weights and increments are changed in place in the arrays returned by the getters.
		updateWeights(rtrbm, rtrbm.getConnectionWeights(), rtrbm.getConnectionWeightIncrement(), weightUpdates);
		
		rtrbm.UpdateVisibleBiases(data, negPhaseVisible);
		
		double[][] hiddenWeightUpdates;

		// Pairs the history activities with the total error of each slice.
		hiddenWeightUpdates = rtrbm.getVisibleHiddenStateProducts(historyActivities, totalBackpropError);
		
		updateWeights(rtrbm,rtrbm.getHiddenConnectionWeights(), rtrbm.getHiddenConnectionWeightIncrement(), hiddenWeightUpdates); 
		
		// hiddenActivities minus (negPhaseHidden - bpHiddenError) equals totalBackpropError, so
		// the bias update sees the same total error.
		rtrbm.UpdateHiddenBiases(hiddenActivities, Matrix.subtract(negPhaseHidden, bpHiddenError));
		
		// The error is measured against the reconstruction from the last Gibbs step.
		return Matrix.getMeanSquaredError(data, negPhaseVisible);

	}
	
	/**
	 * Function that takes positive and negative phase values of data and hidden units
	 * and calculates CD weight updates from those values,
	 * divided by the number of timeslices to get the average update
	 * 
	 * @param rtrbm Recurrent Temporal RBM to train
	 * @param data the visible data to learn from
	 * @param hiddenActivities the positive phase activities of the hidden layer given the data
	 * @param negPhaseVisible the negative phase generated data for the visible layer
	 * @param negPhaseHidden the negative phase hidden activities at that point in Gibbs sampling 
	 * @return the difference of positive and negative phase products, divided by the number of data time slices given
	 */
	
	
	public static double[][] getConnectionWeightUpdates(RecurrentTemporalRBM rtrbm, 
			double[][]data, double[][] hiddenActivities, double[][] negPhaseVisible, double[][] negPhaseHidden)
	{				
		// Needs at least one time slice; empty data fails here.
		int numVisibleUnits = data[0].length;
		int numHiddenUnits = hiddenActivities[0].length;
		double[][] weightUpdates = new double[numVisibleUnits][numHiddenUnits];
		double[][] positivePhaseProduct = rtrbm.getVisibleHiddenStateProducts(data, hiddenActivities);
		double[][] negativePhaseProduct = rtrbm.getVisibleHiddenStateProducts(negPhaseVisible, negPhaseHidden);
		double[][] cdError = Matrix.subtract(positivePhaseProduct, negativePhaseProduct);

		for (int v = 0; v < numVisibleUnits; v++)
		{
			for (int h = 0; h < numHiddenUnits; h++)
			{
				// For example, a CD difference of 3.0 over 4 slices gives 0.75.
				weightUpdates[v][h] = cdError[v][h]/data.length;
			}
		}
		
		return weightUpdates;
	}
	
	
	/**
	 * Function that computes a new weight increment from a matrix of weight updates
	 * with momentum, learning rate and weight cost, and adds it to the weights
	 * 
	 * @param rtrbm Recurrent Temporal RBM to update
	 * @param weights the matrix to update the weights of in the RTRBM
	 * @param weightIncrement The weight increment matrix to update the weights with, and get new momentum from
	 * @param weightUpdates the weight update matrix
	 */
	
	public static void updateWeights(RecurrentTemporalRBM rtrbm, double[][] weights, double[][] weightIncrement, double[][] weightUpdates)
	{
		double momentum = rtrbm.getMomentum();
		double learningRate = rtrbm.getLearningRate();
		double weightCost = rtrbm.getWeightCost();

		// ASSIGN THE NEW WEIGHTS
		for (int v = 0; v < weights.length; v++)
		{
			for (int h = 0; h < weights[0].length; h++)
			{
				// New increment = momentum * old increment + learningRate * (update - weightCost *
				// weight). The increment is stored back for the next call's momentum, then added
				// to the weight.
				weightIncrement[v][h] =  momentum * weightIncrement[v][h] + learningRate *
									     (weightUpdates[v][h] - weightCost * weights[v][h]);
				weights[v][h] = weights[v][h] + weightIncrement[v][h];
			}
		}	
	}
}
