package com.galnefen.jaRBM.Layers;

/**
 * Linear units: the activity is the total input plus the bias, and a sample
 * of a unit is its activity.
 */
public class LinearLayer extends Layer
{
	private static final long serialVersionUID = 1L;

	public LinearLayer(int numUnits)
	{
		super(numUnits);
	}

	protected double activation(double totalInput)
	{
		return totalInput;
	}

	protected double sample(double activity)
	{
		return activity;
	}

	protected double derivative(double activity)
	{
		return 1;
	}
}
