/*
 * Trains a recurrent temporal RBM, with a continuous visible layer and 20 binary hidden units, on
 * a four-step sequence of three-value vectors. It then checks that the RBM can reconstruct and
 * generate that sequence. One static rbm, built once in setUpBeforeClass, is shared by all three
 * tests, so reconstruction and generation measure whatever training testLearning has applied.
 */
package com.galnefen.jaRBM.test;

import com.galnefen.jaRBM.Layers.Layer;
import com.galnefen.jaRBM.Layers.StochasticBinaryLayer;
import com.galnefen.jaRBM.Layers.StochasticContinuousLayer;
import com.galnefen.jaRBM.Math.Matrix;
import com.galnefen.jaRBM.RBMLearn.CDRecurrentTemporalRBMLearner;
import com.galnefen.jaRBM.RecurrentTemporalRBM;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class testContinuousRTRBM 
{
	static double[] data1 = new double[]{0,0,0};
	static double[] data2 = new double[]{-1,0,1};
	static double[] data3 = new double[]{0,1,-1};
	static double[] data4 = new double[]{1,-1,0};
	/**
	 * Each row is one time step, in order, and every value lies between -1 and 1.
	 */
	static double[][] batchdata = new double[][]{data1,data2,data3,data4};
	
	public static RecurrentTemporalRBM rbm;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception 
	{	
		Layer visibleLayer = new StochasticContinuousLayer(data1.length,1,-1);
		Layer hiddenLayer = new StochasticBinaryLayer(20);		  
		rbm = new RecurrentTemporalRBM(visibleLayer,hiddenLayer);
	}

	@Test
	public void testLearning() 
	{
		rbm.setLearningRate(0.01);
		rbm.setMomentum(0.5);
		double mse = 1;
		int epoch =1;
		while(mse>0.0005)
		{
			// The error is a running average with weight one half: from 1, two returns of 0.2 give
			// 0.6, then 0.4. There is no epoch cap, and stopping below 0.0005 already satisfies
			// the assertion.
			mse = (mse+CDRecurrentTemporalRBMLearner.Learn(rbm,batchdata,1))/2;
			if(epoch%1000==0)System.out.println("Epoch: "+epoch+" (error="+mse+")");
			epoch++;
		}
		System.out.println("Learned in "+epoch+" epochs (error="+mse+")");
		Assert.assertTrue(mse<0.01);
	}
	
	@Test
	public void testReconstruction() 
	{ 
		// The whole four-row batch goes through in one call, and each row's reconstruction is
		// compared with its own input.
		double[][] hiddenActivities = rbm.getHiddenActivitiesFromVisibleData(batchdata);
		hiddenActivities = rbm.GenerateHiddenUnits(hiddenActivities);
		double[][] targetreconstruction = rbm.getVisibleActivitiesFromHiddenData(hiddenActivities);
		System.out.println("Original -------------");
		Matrix.printMatrix(batchdata);
		System.out.println("Reconstructed -------------");
		Matrix.printMatrix(targetreconstruction);
		double mse = (Matrix.getMeanSquaredError(batchdata, targetreconstruction))/2;
		System.out.println("Error "+mse);
		Assert.assertTrue(mse<0.01);
		
	}
	
	@Test
	public void testGeneration()
	{
		double[][] targetreconstruction = Matrix.clone(batchdata);
		double[] reconstruction = data1;
		// Starting from data1, each step's output is fed back as the next input, and row i is
		// compared with batchdata[i]. The clone only supplies the 4x3 shape, since every row is
		// overwritten.
		for(int i=0;i<batchdata.length;i++)
		{
			double[] hiddenActivities = rbm.getHiddenActivitiesFromVisibleData(reconstruction);
			hiddenActivities = rbm.GenerateHiddenUnits(hiddenActivities);
			reconstruction = rbm.getVisibleActivitiesFromHiddenData(hiddenActivities);
			targetreconstruction[i] = reconstruction;
		}
		System.out.println("Original -------------");
		Matrix.printMatrix(batchdata);
		System.out.println("Generated -------------");
		Matrix.printMatrix(targetreconstruction);
		double mse = (Matrix.getMeanSquaredError(batchdata, targetreconstruction))/2;
		System.out.println("Error "+mse);
		Assert.assertTrue(mse<0.1);
	}

}
