package com.galnefen.jaRBM.Layers;

/**
 * Logistic units whose activity is the probability of being on;
 * a sample of a unit is 1 with that probability, else 0.
 */
public class StochasticBinaryLayer extends Layer
{
	private static final long serialVersionUID = 1L;

	public StochasticBinaryLayer(int numUnits)
	{
		super(numUnits);
	}

	protected double activation(double totalInput)
	{
		return 1 / (1 + Math.exp(-totalInput));
	}

	protected double sample(double activity)
	{
		return random.nextDouble() < activity ? 1 : 0;
	}

	protected double derivative(double activity)
	{
		return activity * (1 - activity);
	}
}
