package com.galnefen.jaRBM;

import java.io.Serializable;

import com.galnefen.jaRBM.Layers.Layer;

/**
 * A restricted Boltzmann machine: a visible and a hidden layer joined by
 * connection weights indexed [visible unit][hidden unit]. Batches of data are
 * indexed [data vector][unit].
 */
public interface RBM extends Serializable
{
	public double[][] getHiddenActivitiesFromVisibleData(double[][] visibleData);
	
	public double[] getHiddenActivitiesFromVisibleData(double[] visibleData);
	
	public double[][] getVisibleActivitiesFromHiddenData(double[][] hiddenData);
	
	public double[] getVisibleActivitiesFromHiddenData(double[] hiddenData);
	
	/**
	 * @return the live weight array
	 */
	public double[][] getConnectionWeights();
	
	/**
	 * @return the live array of the last weight increments, read by the momentum term
	 */
	public double[][] getConnectionWeightIncrement();
	
	/**
	 * @return a copy of the weights as one vector, row after row of the weight array
	 */
	public double[] getConnectionWeightVector();
	
	/**
	 * @return a copy of the last weight increments, in the order of getConnectionWeightVector()
	 */
	public double[] getConnectionWeightIncrementVector();
	
	/**
	 * Backpropagation gradient of the weights: the visible activities times the error of the
	 * hidden units' total input, averaged over the batch.
	 * 
	 * @param visibleActivities the input of the batch
	 * @param hiddenActivities the hidden activities that the input gave
	 * @param hiddenError error of the hidden total input: for logistic hidden units learning the
	 *        cross-entropy to a target, target minus hidden activities
	 * @return the derivatives, a step along which lowers the error
	 */
	public double[][] getConnectionWeightDerivatives(double[][] visibleActivities, double[][] hiddenActivities, double[][] hiddenError);
	
	/**
	 * @return getConnectionWeightDerivatives() in the order of getConnectionWeightVector()
	 */
	public double[] getConnectionWeightDerivativesVector(double[][] visibleActivities, double[][] hiddenActivities, double[][] hiddenError);
	
	/**
	 * @param hiddenError error of the hidden total input
	 * @return the error carried back through the weights to the visible units' activities
	 */
	public double[][] getVisibleLayerError(double[][] hiddenError);
	
	/**
	 * Moves the hidden biases by the learning rate times the mean of positive minus negative
	 * activities, with momentum.
	 */
	public void UpdateHiddenBiases(double[][] positiveActivities, double[][] negativeActivities);
	
	/**
	 * Moves the visible biases by the learning rate times the mean of positive minus negative
	 * activities, with momentum.
	 */
	public void UpdateVisibleBiases(double[][] positiveActivities, double[][] negativeActivities);
	
	public double getMomentum();
	
	public void setMomentum(double momentum);
	
	public double getLearningRate();
	
	public void setLearningRate(double learningRate);
	
	public double getWeightCost();
	
	public void setWeightCost(double weightCost);
	
	public Layer getVisibleLayer();
	
	public Layer getHiddenLayer();
	
	public int getNumVisibleUnits();
	
	public int getNumHiddenUnits();
	
	/**
	 * Replaces the visible layer, for instance by a new one of another kind or with new biases.
	 */
	public void setVisibleLayerType(Layer visibleLayer);
	
	/**
	 * Replaces the hidden layer, for instance by a new one of another kind or with new biases.
	 */
	public void setHiddenLayerType(Layer hiddenLayer);
	
	/**
	 * @return a deep copy, sharing no array with this RBM
	 */
	public RBM clone();
}
