package com.galnefen.jaRBM.RBMLearn;

import com.galnefen.jaRBM.Math.Matrix;
import com.galnefen.jaRBM.RBM;

/**
 * Trains an RBM as a feedforward network using
 * backpropagation to update the weights and hidden layer biases.  
 * Returns visible layer errors; visible layer biases will be updated
 * by a layer below, if RBM is part of multilayered network trained 
 * by backprop
 */
public class BackpropRBMLearner 
{

		/**
	 * Calls Learn(RBM, double[][], double[][]) with a single example.
	 * 
	 * @param rbm RBM to train by BackPropRBMLearner
	 * @param input a single training vector of visible data
	 * @param target the target hidden units data for the input
	 * @return mean squared error of the hidden activities from the target
	 */
	
	public static double Learn(RBM rbm, double[] input, double[] target)
	{
		// A single example is wrapped as a batch of one row; the input and target arrays are
		// referenced, not copied.
		double[][] miniBatch = new double[1][];
		miniBatch[0] = input;
		
		double[][] targ = new double[1][];
		targ[0] = target;
		
		// The result is the batch mean squared error, measured before the weights change.
		return Learn(rbm, miniBatch, targ);
	}
	
	public static double Learn(RBM rbm, double[][] miniBatch, double[][] hiddenTargetExamples)
	{
		double[][] hiddenData = rbm.getHiddenActivitiesFromVisibleData(miniBatch);
		// The error is target minus activity, so it is positive where the target lies above the
		// current output.
		double[][] hiddenLayerError =  Matrix.subtract(hiddenTargetExamples, hiddenData);
		// got errors on the output layer
		// now propagate errors backwards, recalculating weights
		
		backProp(rbm, miniBatch, hiddenData, hiddenLayerError);	
		
		// hiddenData was computed before backProp changed the weights, so this error describes the
		// output that produced the update.
		return Matrix.getMeanSquaredError(hiddenTargetExamples, hiddenData);
	}
	
	/**
	 * Function that would most often be called up from Learn
	 * 
	 * @param rbm RBM that is being trained as a feedforward network
	 * @param visibleData visible activities units
	 * @param hiddenData hidden activities, as produced by GetHiddenData
	 * @param hiddenLayerError vector of hidden layer error of this RBM
	 * @return vector of visible layer errors, allowing to update RBM-s below
	 */
	
	public static double[] backProp(RBM rbm, double[] visibleData, double[] hiddenData, double[] hiddenLayerError)
	{
		double[][] visibleBatch= new double[1][];
		visibleBatch[0] = visibleData;
		
		double[][] hiddenBatch= new double[1][];
		hiddenBatch[0] = hiddenData;
		
		double[][] hiddenErrorBatch= new double[1][];
		hiddenErrorBatch[0] = hiddenLayerError;

		// Wraps each vector as a one-row batch and returns the single row of visible error.
		return backProp(rbm, visibleBatch, hiddenBatch, hiddenErrorBatch)[0];
	}
	
	/**
	 * Updates the connection weights and hidden biases of the RBM from the hidden layer error.
	 * Falls back to the vector form of the weight derivatives if the matrix form is not supported.
	 * 
	 * @param rbm RBM to train
	 * @param visibleData visible layer activities
	 * @param hiddenData the output layer activities
	 * @param hiddenLayerError Error on the output layer, dependant on some target function...
	 * @return backpropagated error at the visible layer
	 */
	
	public static double[][] backProp(RBM rbm, double[][] visibleData, double[][] hiddenData, double[][] hiddenLayerError)
	{
		// The updates and the visible error are computed before any weight changes because they
		// read the current weights and increments, those that produced the hidden data.
		double[][] visibleLayerError = getVisibleLayerError(rbm, hiddenLayerError);
		try
		{
			// hiddenLayerError is multipled by the gradient...
			double[][] weightUpdates = getConnectionWeightUpdates(rbm, visibleData, hiddenData, hiddenLayerError);
			
			updateWeights(rbm, weightUpdates);
			
			updateHiddenBiases(rbm, hiddenData, hiddenLayerError);
		}
		catch (UnsupportedOperationException e1)
		{
			// The vector form is used only when the matrix form throws
			// UnsupportedOperationException. Each branch updates the hidden biases, so they are
			// changed once whichever form succeeds.
			try
			{
				double[] weightUpdatesVector = getConnectionWeightUpdatesVector(rbm, visibleData, hiddenData, hiddenLayerError);
				
				updateWeights(rbm, weightUpdatesVector);
				
				updateHiddenBiases(rbm, hiddenData, hiddenLayerError);
			}
			catch (UnsupportedOperationException e2) 
			{
				// Only reached when neither derivative form is supported; the inner exception text
				// is appended to the message.
				throw new UnsupportedOperationException("double[][] BackPropRBMLearner.backProp(): RBM used does not support RBM.getConnectionWeightDerivatives(). " + e2.toString());
			}
			
		}
		
		return visibleLayerError;
	}
	
	
	/**
	 * Necessary to backpropagate errors through RBM-s, this must be 
	 * accessibe as a service to the RBM, since each RBM type 
	 * multiplies weights differently
	 * 
	 * @param rbm The rbm to train
	 * @param hiddenLayerError double[] -  the error that resulted after activities of experiment sample trampled through hidden layer
	 * @return backpropagated layer through RBM, at its visible layer
	 */
	
	public static double[] getVisibleLayerError(RBM rbm, double[] hiddenLayerError)
	{
		double[][] hidError = new double[1][];
		hidError[0] = hiddenLayerError;
		
		return getVisibleLayerError(rbm, hidError)[0];
	}
	
	/**
	 * Backpropagates a batch of hidden layer errors through the RBM.
	 * 
	 * @param rbm the RBM to backpropagate through
	 * @param hiddenLayerError batch of hidden layer errors
	 * @return the errors at the visible layer
	 */
	
	public static double[][] getVisibleLayerError(RBM rbm, double[][] hiddenLayerError)
	{		
		return rbm.getVisibleLayerError(hiddenLayerError);
	}
	
	
	/**
	 * Calculates the connection weight updates in vector form, applying momentum,
	 * learning rate and weight cost to the weight derivatives of the RBM.
	 * 
	 * @param rbm the RBM to train
	 * @param visibleActivities 2-dimensional array of visible unit activations
	 * @param hiddenActivities 2-dimensional array of hidden unit activations
	 * @param hiddenActivityEpsilon the hidden layer error
	 * @return the weight updates as a vector
	 */
	
	public static double[] getConnectionWeightUpdatesVector(RBM rbm, double[][] visibleActivities, double[][] hiddenActivities, double[][] hiddenActivityEpsilon)
	{			
		double[] weightUpdates = rbm.getConnectionWeightDerivativesVector(visibleActivities, hiddenActivities, hiddenActivityEpsilon);
		double momentum = rbm.getMomentum();
		double learningRate = rbm.getLearningRate();
		double weightCost = rbm.getWeightCost();
		
		for (int w = 0; w < weightUpdates.length; w++)
		{
			// New increment = momentum * previous increment + learningRate * (derivative -
			// weightCost * weight). For example, 0.9*0.1 + 0.5*(0.2 - 0.01*1.0) = 0.185. The
			// derivative array is overwritten in place.
			weightUpdates[w] = 
				momentum * rbm.getConnectionWeightIncrementVector()[w] + 
				learningRate * (weightUpdates[w] - 
				weightCost * rbm.getConnectionWeightVector()[w]);

		}
		
		return weightUpdates;
	}
	
	
	/**
	 * Calculates the connection weight updates, applying momentum,
	 * learning rate and weight cost to the weight derivatives of the RBM.
	 * 
	 * @param rbm the RBM to train
	 * @param visibleActivities 2-dimensional array of visible unit activations
	 * @param hiddenActivities 2-dimensional array of hidden unit activations
	 * @param hiddenActivityEpsilon the hidden layer error
	 * @return the weight updates
	 */
	
	public static double[][] getConnectionWeightUpdates(RBM rbm, double[][] visibleActivities, double[][] hiddenActivities, double[][] hiddenActivityEpsilon)
	{	
		
		double[][] weightUpdates = rbm.getConnectionWeightDerivatives(visibleActivities, hiddenActivities, hiddenActivityEpsilon);
		double momentum = rbm.getMomentum();
		double learningRate = rbm.getLearningRate();
		double weightCost = rbm.getWeightCost();
	
		for (int v = 0; v < weightUpdates.length; v++)
		{
			// Assumes a rectangular matrix, since every row is sized by the first row.
			for (int h = 0; h < weightUpdates[0].length; h++)
			{
				// Same rule as the vector form. For example, with momentum 0.9, previous increment
				// 0.1, rate 0.5, derivative 0.2, cost 0.01 and weight 1.0, the result is 0.185.
				weightUpdates[v][h] = 
					momentum * rbm.getConnectionWeightIncrement()[v][h] + 
					learningRate * (weightUpdates[v][h] - 
					weightCost * rbm.getConnectionWeights()[v][h]);				
			}
		}
		
		return weightUpdates;
	}
	

	
	/**
	 * Applies weight updates given in vector form, delegating to CDStochasticRBMLearner.
	 * @param rbm the RBM to update
	 * @param weightUpdatesVector the weight updates as a vector
	 */
	
	public static void updateWeights(RBM rbm, double[] weightUpdatesVector)
	{
		CDStochasticRBMLearner.updateWeights(rbm, weightUpdatesVector);
	}
	
	// Delegates to CDStochasticRBMLearner
	
	public static void updateWeights(RBM rbm, double[][] weightUpdates)
	{
		CDStochasticRBMLearner.updateWeights(rbm, weightUpdates);
	}
		
	
	/**
	 * Updates the hidden biases of the RBM from the hidden layer error.
	 * 
	 * @param rbm the RBM to update
	 * @param hiddenActivities the hidden layer activities
	 * @param hiddenLayerError the hidden layer error
	 */
	
	public static void updateHiddenBiases(RBM rbm, double[][] hiddenActivities, double[][] hiddenLayerError)
	{
		// Activities minus error make the pair's difference equal hiddenLayerError. For example,
		// activity 0.7 and error 0.2 give 0.5, and 0.7 - 0.5 = 0.2.
		double[][] originalOutput = Matrix.subtract(hiddenActivities, hiddenLayerError);
		
		rbm.UpdateHiddenBiases(hiddenActivities, originalOutput);		
	}


}
