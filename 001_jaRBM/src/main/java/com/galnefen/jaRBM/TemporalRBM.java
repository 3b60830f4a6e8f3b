package com.galnefen.jaRBM;

import com.galnefen.jaRBM.Layers.Layer;
import com.galnefen.jaRBM.Math.Matrix;

/**
 * A temporal RBM that models one output time slice given several historical
 * slices of the same visible units. Every historical slice t reaches the hidden
 * layer through its visible-to-hidden weights [visible unit][hidden unit], and the
 * output layer through its autoregressive weights [historical visible unit][output
 * visible unit], which make dynamic biases of the output units. Historical data
 * are indexed [time slice][data vector][visible unit].
 */
public class TemporalRBM extends RBMImpl
{
	private static final long serialVersionUID = 1L;

	protected double[][][] visibleHistoricalWeights;
	protected double[][][] autoRegressiveWeights;
	
	/**
	 * @param visibleOutputLayer layer of the modelled time slice; the historical slices have as many units
	 * @param hiddenLayer the hidden layer
	 * @param numHistoricalTimeSlices how many slices before the output one are given
	 */
	public TemporalRBM(Layer visibleOutputLayer, Layer hiddenLayer, int numHistoricalTimeSlices)
	{
		super(visibleOutputLayer, hiddenLayer);
		visibleHistoricalWeights = new double[numHistoricalTimeSlices][][];
		autoRegressiveWeights = new double[numHistoricalTimeSlices][][];
		
		for (int t = 0; t < numHistoricalTimeSlices; t++)
		{
			visibleHistoricalWeights[t] = getRandomWeights(getNumVisibleUnits(), getNumHiddenUnits());
			autoRegressiveWeights[t] = getRandomWeights(getNumVisibleUnits(), getNumVisibleUnits());
		}
	}
	
	public int getNumHistoricalTimeSlices()
	{
		return visibleHistoricalWeights.length;
	}
	
	public Layer getVisibleOutputLayer()
	{
		return visibleLayer;
	}
	
	/**
	 * @return the live output-to-hidden weight array
	 */
	public double[][] getVisibleOutputLayerWeights()
	{
		return connectionWeights;
	}
	
	/**
	 * @return the live weight array of historical slice t to the hidden layer
	 */
	public double[][] getVisibleHistoricalWeights(int t)
	{
		return visibleHistoricalWeights[t];
	}
	
	/**
	 * @return the live autoregressive weight array of historical slice t
	 */
	public double[][] getAutoRegressiveWeights(int t)
	{
		return autoRegressiveWeights[t];
	}
	
	/**
	 * @return the dynamic biases of the output units [data vector][output unit] that the
	 *         historical data give, or null when there is no historical slice
	 */
	public double[][] getAutoRegressiveVisibleActivitiesFromHistoricalData(double[][][] visibleHistoricalData)
	{
		double[][] dynamicBiases = null;
		
		for (int t = 0; t < getNumHistoricalTimeSlices(); t++)
		{
			double[][] sliceBiases = product(visibleHistoricalData[t], autoRegressiveWeights[t], false);
			dynamicBiases = dynamicBiases == null ? sliceBiases : Matrix.add(dynamicBiases, sliceBiases);
		}
		
		return dynamicBiases;
	}
	
	/**
	 * @return hidden activities from the output slice and every historical slice
	 */
	public double[][] getHiddenActivitiesFromVisibleData(double[][][] visibleHistoricalData, double[][] visibleOutputData)
	{
		double[][] totalInput = product(visibleOutputData, connectionWeights, false);
		
		for (int t = 0; t < getNumHistoricalTimeSlices(); t++)
		{
			totalInput = Matrix.add(totalInput, product(visibleHistoricalData[t], visibleHistoricalWeights[t], false));
		}
		
		return hiddenLayer.getActivities(totalInput);
	}
	
	/**
	 * @param hiddenData hidden data [data vector][hidden unit]
	 * @param dynamicBiases dynamic biases of the output units, or null for none
	 * @return the output activities from the hidden data, static and dynamic biases
	 */
	public double[][] getVisibleOutputActivitiesFromHiddenData(double[][] hiddenData, double[][] dynamicBiases)
	{
		double[][] totalInput = product(hiddenData, connectionWeights, true);
		
		return visibleLayer.getActivities(dynamicBiases == null ? totalInput : Matrix.add(totalInput, dynamicBiases));
	}
	
	@Override
	public TemporalRBM clone()
	{
		TemporalRBM copy = (TemporalRBM) super.clone();
		copy.visibleHistoricalWeights = new double[getNumHistoricalTimeSlices()][][];
		copy.autoRegressiveWeights = new double[getNumHistoricalTimeSlices()][][];
		
		for (int t = 0; t < getNumHistoricalTimeSlices(); t++)
		{
			copy.visibleHistoricalWeights[t] = Matrix.clone(visibleHistoricalWeights[t]);
			copy.autoRegressiveWeights[t] = Matrix.clone(autoRegressiveWeights[t]);
		}
		
		return copy;
	}
}
