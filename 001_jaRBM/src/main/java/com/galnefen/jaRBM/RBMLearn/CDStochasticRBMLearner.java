package com.galnefen.jaRBM.RBMLearn;

import com.galnefen.jaRBM.Math.Matrix;
import com.galnefen.jaRBM.RBM;

/**
 * Learns an RBM with contrastive divergence, sampling the hidden units in
 * each Gibbs step and using the visible activities as the reconstruction.
 */
public class CDStochasticRBMLearner 
{
	
	/**
	 * Learns the RBM on one batch.
	 * 
	 * @param rbm RBM to train
	 * @param data batch of visible data, a row per data vector
	 * @param numGibbsIterations number of Gibbs sampling steps in the negative phase; 
	 *        less than 1 gives one step
	 * @return mean squared error of the last reconstruction from the data
	 */
	public static double Learn(RBM rbm, double[][] data, int numGibbsIterations)
	{
		// positive phase
		double[][] hiddenActivities = rbm.getHiddenActivitiesFromVisibleData(data);
		
		// negative phase
		double[][] negPhaseHidden = hiddenActivities;
		double[][] negPhaseVisible = null;
		
		for (int gibbsIter = 0; gibbsIter < Math.max(1, numGibbsIterations); gibbsIter++)
		{
			negPhaseVisible = rbm.getVisibleActivitiesFromHiddenData(rbm.getHiddenLayer().generateData(negPhaseHidden));
			negPhaseHidden = rbm.getHiddenActivitiesFromVisibleData(negPhaseVisible);
		}
		
		double[][] cdError = Matrix.subtract(Matrix.transposeMultiply(data, hiddenActivities), 
				Matrix.transposeMultiply(negPhaseVisible, negPhaseHidden));
		double[][] weights = rbm.getConnectionWeights();
		double[][] weightIncrement = rbm.getConnectionWeightIncrement();
		double[][] weightUpdates = Matrix.zero(weights);
		
		for (int v = 0; v < weights.length; v++)
		{
			for (int h = 0; h < weights[0].length; h++)
			{
				// The same rule as BackpropRBMLearner, with the CD difference averaged over the batch.
				weightUpdates[v][h] = 
					rbm.getMomentum() * weightIncrement[v][h] + 
					rbm.getLearningRate() * (cdError[v][h] / data.length - 
					rbm.getWeightCost() * weights[v][h]);
			}
		}
		
		updateWeights(rbm, weightUpdates);
		rbm.UpdateVisibleBiases(data, negPhaseVisible);
		rbm.UpdateHiddenBiases(hiddenActivities, negPhaseHidden);
		
		return Matrix.getMeanSquaredError(data, negPhaseVisible);
	}
	
	/**
	 * Adds the updates to the weights and keeps them as the increment that the next
	 * momentum term reads.
	 * 
	 * @param rbm the RBM to update
	 * @param weightUpdates updates indexed as the weights
	 */
	public static void updateWeights(RBM rbm, double[][] weightUpdates)
	{
		double[][] weights = rbm.getConnectionWeights();
		double[][] weightIncrement = rbm.getConnectionWeightIncrement();
		
		for (int v = 0; v < weights.length; v++)
		{
			for (int h = 0; h < weights[0].length; h++)
			{
				weights[v][h] += weightUpdates[v][h];
				weightIncrement[v][h] = weightUpdates[v][h];
			}
		}
	}
	
	/**
	 * As updateWeights(RBM, double[][]), with the updates in the order of 
	 * RBM.getConnectionWeightVector().
	 */
	public static void updateWeights(RBM rbm, double[] weightUpdatesVector)
	{
		int numHidden = rbm.getNumHiddenUnits();
		double[][] weightUpdates = new double[rbm.getNumVisibleUnits()][numHidden];
		
		for (int w = 0; w < weightUpdatesVector.length; w++)
		{
			weightUpdates[w / numHidden][w % numHidden] = weightUpdatesVector[w];
		}
		
		updateWeights(rbm, weightUpdates);
	}
}
