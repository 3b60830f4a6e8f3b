package com.galnefen.jaRBM.Layers;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;
import java.util.function.DoubleUnaryOperator;

/**
 * A layer of units of one kind: it holds the number of units and their biases,
 * turns the total input from other layers into activities and samples unit
 * states from activities. Matrices are indexed [data vector][unit].
 */
public abstract class Layer implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shared source of randomness for the sampling of all layers.
	 */
	protected static final Random random = new Random();
	
	protected double[] biases;
	
	public Layer(int numUnits)
	{
		biases = new double[numUnits];
	}
	
	public int getNumUnits()
	{
		return biases.length;
	}
	
	/**
	 * @return the live array of biases, so learners may change it in place
	 */
	public double[] getBiases()
	{
		return biases;
	}
	
	/**
	 * @param totalInput the input from the connected layers, without this layer's biases
	 * @return the activities of the units, the biases added to the input
	 */
	public double[][] getActivities(double[][] totalInput)
	{
		double[][] activities = new double[totalInput.length][getNumUnits()];
		
		for (int d = 0; d < totalInput.length; d++)
		{
			for (int u = 0; u < getNumUnits(); u++)
			{
				activities[d][u] = activation(totalInput[d][u] + biases[u]);
			}
		}
		
		return activities;
	}
	
	/**
	 * @param activities activities of this layer's units
	 * @return unit states sampled from the activities
	 */
	public double[][] generateData(double[][] activities)
	{
		return map(activities, this::sample);
	}
	
	/**
	 * @param activities activities of this layer's units
	 * @return the derivative of the activation function at each activity
	 */
	public double[][] getLayerDerivative(double[][] activities)
	{
		return map(activities, this::derivative);
	}
	
	private static double[][] map(double[][] values, DoubleUnaryOperator function)
	{
		double[][] result = new double[values.length][];
		
		for (int d = 0; d < values.length; d++)
		{
			result[d] = Arrays.stream(values[d]).map(function).toArray();
		}
		
		return result;
	}
	
	/**
	 * @return a copy with its own biases
	 */
	@Override
	public Layer clone()
	{
		try
		{
			Layer copy = (Layer) super.clone();
			copy.biases = biases.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
	
	protected abstract double activation(double totalInput);
	
	protected abstract double sample(double activity);
	
	protected abstract double derivative(double activity);
}
