package com.galnefen.jaRBM.Layers;

/**
 * Continuous units bounded by two values: the activity is a logistic function
 * of the total input, scaled from the lower to the upper bound. A sample of a
 * unit adds Gaussian noise of unit variance to its total input.
 */
public class StochasticContinuousLayer extends Layer
{
	private static final long serialVersionUID = 1L;

	private double upperBound;
	private double lowerBound;
	
	public StochasticContinuousLayer(int numUnits, double upperBound, double lowerBound)
	{
		super(numUnits);
		this.upperBound = upperBound;
		this.lowerBound = lowerBound;
	}

	protected double activation(double totalInput)
	{
		return lowerBound + (upperBound - lowerBound) / (1 + Math.exp(-totalInput));
	}

	protected double sample(double activity)
	{
		// the total input that gave the activity, kept off the bounds themselves
		double p = Math.min(Math.max((activity - lowerBound) / (upperBound - lowerBound), 1e-12), 1 - 1e-12);
		
		return activation(Math.log(p / (1 - p)) + random.nextGaussian());
	}

	protected double derivative(double activity)
	{
		return (activity - lowerBound) * (upperBound - activity) / (upperBound - lowerBound);
	}
}
