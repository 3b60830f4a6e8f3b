package com.galnefen.jaRBM.RBMNetLearn;

import com.galnefen.jaRBM.RBM;
import com.galnefen.jaRBM.RBMNet;
import com.galnefen.jaRBM.IO.BatchDatasourceReaderImpl;
import com.galnefen.jaRBM.RBMLearn.CDStochasticRBMLearner;

/**
 * Greedy layer-wise learning of an RBMNet: each RBM in turn is learned by
 * contrastive divergence on the hidden activities that the data give in the
 * RBMs below it, which no longer change.
 */
public class GreedyLearner
{
	private RBMNet rbmNet;
	private BatchDatasourceReaderImpl dataReader;
	private int batchSize;
	
	public GreedyLearner(RBMNet rbmNet, BatchDatasourceReaderImpl dataReader, int batchSize)
	{
		this.rbmNet = rbmNet;
		this.dataReader = dataReader;
		this.batchSize = batchSize;
	}
	
	/**
	 * Learns RBMs 0 to lastRBMIndex, one after another. In epoch e (from 0) of an RBM the number
	 * of Gibbs steps is 1 + gibbsIterAmount * (min(e, maxEpochsGibbs) / gibbsEpochs), in whole
	 * numbers: it grows by gibbsIterAmount every gibbsEpochs epochs until epoch maxEpochsGibbs.
	 * 
	 * @param epochsPerLayer passes over the data for each RBM
	 * @param lastRBMIndex index of the last RBM to learn
	 * @param gibbsIterAmount Gibbs steps added at each growth
	 * @param gibbsEpochs epochs between growths; 0 or less means no growth
	 * @param maxEpochsGibbs epoch after which the number of Gibbs steps stays the same
	 */
	public void Learn(int epochsPerLayer, int lastRBMIndex, int gibbsIterAmount, int gibbsEpochs, int maxEpochsGibbs)
	{
		int numBatches = dataReader.getNumBatches(batchSize);
		double[][][] batches = new double[numBatches][][];
		
		for (int b = 0; b < numBatches; b++)
		{
			batches[b] = dataReader.getBatch(b, batchSize);
		}
		
		for (int r = 0; r <= lastRBMIndex; r++)
		{
			RBM rbm = rbmNet.getRBM(r);
			
			for (int epoch = 0; epoch < epochsPerLayer; epoch++)
			{
				int numGibbsIterations = 1 + (gibbsEpochs > 0 ? gibbsIterAmount * (Math.min(epoch, maxEpochsGibbs) / gibbsEpochs) : 0);
				
				for (double[][] batch : batches)
				{
					CDStochasticRBMLearner.Learn(rbm, batch, numGibbsIterations);
				}
			}
			
			// the learned RBM's hidden activities are the data of the next one
			for (int b = 0; b < numBatches; b++)
			{
				batches[b] = rbm.getHiddenActivitiesFromVisibleData(batches[b]);
			}
		}
	}
	
	public RBMNet getLearnedRBMNet()
	{
		return rbmNet;
	}
}
