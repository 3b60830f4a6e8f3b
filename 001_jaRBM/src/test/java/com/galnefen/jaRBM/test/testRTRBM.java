/*
 * Runs the same training, reconstruction and generation checks on the same four-step sequence, but
 * with a LinearLayer as the visible layer. The static rbm is built once in setUpBeforeClass and
 * shared by all tests, so reconstruction and generation depend on the training that testLearning
 * has already done.
 */
package com.galnefen.jaRBM.test;

import com.galnefen.jaRBM.Layers.Layer;
import com.galnefen.jaRBM.Layers.LinearLayer;
import com.galnefen.jaRBM.Layers.StochasticBinaryLayer;
import com.galnefen.jaRBM.Math.Matrix;
import com.galnefen.jaRBM.RBMLearn.CDRecurrentTemporalRBMLearner;
import com.galnefen.jaRBM.RecurrentTemporalRBM;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class testRTRBM 
{
	static double[] data1 = new double[]{0,0,0};
	static double[] data2 = new double[]{-1,0,1};
	static double[] data3 = new double[]{0,1,-1};
	static double[] data4 = new double[]{1,-1,0};
	static double[][] batchdata = new double[][]{data1,data2,data3,data4};
	
	public static RecurrentTemporalRBM rbm;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception 
	{	
		Layer visibleLayer = new LinearLayer(data1.length);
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
		// The stop level of 0.005 is looser than the continuous test's 0.0005 but still under the
		// asserted 0.01. So the assertion can only fail if the loop exits some other way. It never
		// ends if the average stays above 0.005.
		while(mse>0.005)
		{
			// Halving the sum damps single-batch noise: an average of 0.01 and a return of 0.002
			// give 0.006, which is still above the threshold.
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
		double[][] hiddenActivities = rbm.getHiddenActivitiesFromVisibleData(batchdata);
		hiddenActivities = rbm.GenerateHiddenUnits(hiddenActivities);
		double[][] targetreconstruction = rbm.getVisibleActivitiesFromHiddenData(hiddenActivities);
		System.out.println("Original -------------");
		Matrix.printMatrix(batchdata);
		System.out.println("Reconstructed -------------");
		Matrix.printMatrix(targetreconstruction);
		// The mean squared error is halved before the same 0.01 bound used for learning is
		// checked.
		double mse = (Matrix.getMeanSquaredError(batchdata, targetreconstruction))/2;
		System.out.println("Error "+mse);
		Assert.assertTrue(mse<0.01);
		
	}
	
	@Test
	public void testGeneration()
	{
		double[][] targetreconstruction = Matrix.clone(batchdata);
		double[] reconstruction = data1;
		// Generation starts from data1 alone and feeds each reconstruction back in for four steps.
		// Errors can therefore compound, and the bound here is 0.1 rather than 0.01.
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
