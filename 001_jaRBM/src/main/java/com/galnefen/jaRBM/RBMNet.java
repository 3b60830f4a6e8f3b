package com.galnefen.jaRBM;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An ordered stack of RBMs, each RBM's visible layer as large as the hidden
 * layer of the RBM below it. RBM 0 takes the input of the net.
 */
public class RBMNet implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	protected ArrayList<RBM> _arrlistRBMs = new ArrayList<RBM>();
	
	public RBMNet(RBM firstRBM)
	{
		_arrlistRBMs.add(firstRBM);
	}
	
	/**
	 * Puts an RBM on top of the stack.
	 * 
	 * @throws Exception if its visible layer is not as large as the hidden layer of the top RBM
	 */
	public void AddRBM(RBM rbm) throws Exception
	{
		checkSizes(rbm, getNumRBMs());
		_arrlistRBMs.add(rbm);
	}
	
	/**
	 * Replaces the RBM at the index.
	 * 
	 * @throws Exception if there is no RBM at the index or the sizes of the new RBM do not meet its neighbours'
	 */
	public void setRBM(RBM rbm, int index) throws Exception
	{
		if (index < 0 || index >= getNumRBMs())
		{
			throw new Exception("RBMNet.setRBM(): no RBM at index " + index);
		}
		checkSizes(rbm, index);
		
		if (index + 1 < getNumRBMs() && rbm.getNumHiddenUnits() != getRBM(index + 1).getNumVisibleUnits())
		{
			throw new Exception("RBMNet.setRBM(): " + rbm.getNumHiddenUnits() + " hidden units do not meet the " 
					+ getRBM(index + 1).getNumVisibleUnits() + " visible units of the RBM above");
		}
		_arrlistRBMs.set(index, rbm);
	}
	
	private void checkSizes(RBM rbm, int index) throws Exception
	{
		if (index > 0 && rbm.getNumVisibleUnits() != getRBM(index - 1).getNumHiddenUnits())
		{
			throw new Exception("RBMNet: " + rbm.getNumVisibleUnits() + " visible units do not meet the " 
					+ getRBM(index - 1).getNumHiddenUnits() + " hidden units of the RBM below");
		}
	}
	
	public RBM getRBM(int index)
	{
		return _arrlistRBMs.get(index);
	}
	
	public int getNumRBMs()
	{
		return _arrlistRBMs.size();
	}
	
	/**
	 * Samples the hidden units of every RBM in turn, from the bottom up.
	 * 
	 * @param visibleData input of the net
	 * @return the sampled hidden units of the top RBM
	 */
	public double[] GenerateHiddenUnits(double[] visibleData)
	{
		double[][] data = new double[][]{visibleData};
		
		for (RBM rbm : _arrlistRBMs)
		{
			data = rbm.getHiddenLayer().generateData(rbm.getHiddenActivitiesFromVisibleData(data));
		}
		
		return data[0];
	}
	
	/**
	 * Samples the visible units of every RBM in turn, from the top down.
	 * 
	 * @param hiddenData hidden data of the top RBM
	 * @return the sampled visible units of RBM 0
	 */
	public double[] GenerateVisibleUnits(double[] hiddenData)
	{
		double[][] data = new double[][]{hiddenData};
		
		for (int i = getNumRBMs() - 1; i >= 0; i--)
		{
			data = getRBM(i).getVisibleLayer().generateData(getRBM(i).getVisibleActivitiesFromHiddenData(data));
		}
		
		return data[0];
	}
	
	/**
	 * @return the weights of all the RBMs, from RBM 0 up, as one vector
	 */
	public double[] getConnectionWeightVector()
	{
		return _arrlistRBMs.stream().flatMapToDouble(rbm -> Arrays.stream(rbm.getConnectionWeightVector())).toArray();
	}
	
	/**
	 * Sets the weights of all the RBMs from one vector, ordered as getConnectionWeightVector().
	 */
	public void setConnectionWeightVector(double[] weightVector)
	{
		int w = 0;
		
		for (RBM rbm : _arrlistRBMs)
		{
			for (double[] row : rbm.getConnectionWeights())
			{
				System.arraycopy(weightVector, w, row, 0, row.length);
				w += row.length;
			}
		}
	}
	
	/**
	 * @return a deep copy, each RBM cloned
	 */
	@Override
	public RBMNet clone()
	{
		try
		{
			RBMNet copy = (RBMNet) super.clone();
			copy._arrlistRBMs = new ArrayList<RBM>();
			
			for (RBM rbm : _arrlistRBMs)
			{
				copy._arrlistRBMs.add(rbm.clone());
			}
			
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
