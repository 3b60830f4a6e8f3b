package com.galnefen.jaRBM;

import com.galnefen.jaRBM.Layers.Layer;
import com.galnefen.jaRBM.Math.Matrix;

/**
 * A recurrent temporal RBM: the rows of a batch are the time slices of one
 * sequence, in order. The hidden activities of slice t take the visible data of
 * slice t and, through the hidden-to-hidden weights (indexed [previous hidden
 * unit][hidden unit]), the hidden activities of slice t-1: its history. The
 * first slice's history is the initial state, all zeros.
 * <p>
 * The single-vector form of getHiddenActivitiesFromVisibleData goes through a
 * sequence one slice a call: each call takes the hidden activities of the call
 * before as its history. That sequence starts at the initial state when the RTRBM
 * is made and again after every pass over a whole sequence.
 */
public class RecurrentTemporalRBM extends RBMImpl
{
	private static final long serialVersionUID = 1L;

	protected double[][] hiddenConnectionWeights;
	protected double[][] hiddenConnectionWeightIncrement;
	
	private double[][] historyActivities;
	private double[] vectorHistory;
	
	public RecurrentTemporalRBM(Layer visibleLayer, Layer hiddenLayer)
	{
		super(visibleLayer, hiddenLayer);
		hiddenConnectionWeights = getRandomWeights(getNumHiddenUnits(), getNumHiddenUnits());
		hiddenConnectionWeightIncrement = new double[getNumHiddenUnits()][getNumHiddenUnits()];
		vectorHistory = new double[getNumHiddenUnits()];
	}
	
	/**
	 * Passes over the whole sequence from the initial state.
	 * 
	 * @param visibleData the time slices of a sequence, in order
	 * @return the hidden activities of every slice
	 */
	@Override
	public double[][] getHiddenActivitiesFromVisibleData(double[][] visibleData)
	{
		double[][] history = new double[visibleData.length][];
		double[][] hiddenActivities = new double[visibleData.length][];
		
		vectorHistory = new double[getNumHiddenUnits()];
		
		for (int t = 0; t < visibleData.length; t++)
		{
			history[t] = vectorHistory;
			hiddenActivities[t] = getHiddenActivitiesFromVisibleData(visibleData[t]);
		}
		
		historyActivities = history;
		vectorHistory = new double[getNumHiddenUnits()];
		
		return hiddenActivities;
	}
	
	/**
	 * @param visibleData visible data of each time slice
	 * @param history what each time slice receives from the slice before
	 * @return the hidden activities of every slice
	 */
	public double[][] getHiddenActivitiesFromVisibleData(double[][] visibleData, double[][] history)
	{
		return hiddenLayer.getActivities(Matrix.add(product(visibleData, connectionWeights, false), 
				product(history, hiddenConnectionWeights, false)));
	}
	
	/**
	 * Takes the next time slice of the sequence that the single-vector calls go through.
	 */
	@Override
	public double[] getHiddenActivitiesFromVisibleData(double[] visibleData)
	{
		vectorHistory = getHiddenActivitiesFromVisibleData(new double[][]{visibleData}, new double[][]{vectorHistory})[0];
		
		return vectorHistory;
	}
	
	/**
	 * @return the history that the last pass over a whole sequence used, row t being what slice t received
	 */
	public double[][] getHistoryActivities()
	{
		return historyActivities;
	}
	
	/**
	 * @param hiddenData hidden data of each time slice
	 * @return the history that these hidden data give: the initial state, then each row moved one slice on
	 */
	public double[][] getHistoryActivitiesFromHiddenData(double[][] hiddenData)
	{
		double[][] history = new double[hiddenData.length][];
		history[0] = new double[getNumHiddenUnits()];
		
		for (int t = 1; t < hiddenData.length; t++)
		{
			history[t] = hiddenData[t - 1];
		}
		
		return history;
	}
	
	/**
	 * @param hiddenError errors of the hidden units of time slices
	 * @return the errors carried back through the hidden-to-hidden weights to the previous slices
	 */
	public double[][] getPrevDownwardSWSum(double[][] hiddenError)
	{
		return product(hiddenError, hiddenConnectionWeights, true);
	}
	
	/**
	 * @return the transpose of a times b, summing the products over the time slices
	 */
	public double[][] getVisibleHiddenStateProducts(double[][] a, double[][] b)
	{
		return Matrix.transposeMultiply(a, b);
	}
	
	/**
	 * @return the live hidden-to-hidden weight array
	 */
	public double[][] getHiddenConnectionWeights()
	{
		return hiddenConnectionWeights;
	}
	
	/**
	 * @return the live array of the last hidden-to-hidden weight increments
	 */
	public double[][] getHiddenConnectionWeightIncrement()
	{
		return hiddenConnectionWeightIncrement;
	}
	
	@Override
	public RecurrentTemporalRBM clone()
	{
		RecurrentTemporalRBM copy = (RecurrentTemporalRBM) super.clone();
		copy.hiddenConnectionWeights = Matrix.clone(hiddenConnectionWeights);
		copy.hiddenConnectionWeightIncrement = Matrix.clone(hiddenConnectionWeightIncrement);
		copy.vectorHistory = vectorHistory.clone();
		return copy;
	}
}
