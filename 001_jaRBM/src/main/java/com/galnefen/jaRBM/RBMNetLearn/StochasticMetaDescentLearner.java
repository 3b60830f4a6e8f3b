package com.galnefen.jaRBM.RBMNetLearn;

import java.util.Arrays;

import com.galnefen.jaRBM.RBM;
import com.galnefen.jaRBM.RBMNet;
import com.galnefen.jaRBM.IO.BatchDatasourceReaderImpl;
import com.galnefen.jaRBM.Math.Matrix;

/**
 * Fine-tunes an RBMNet as a feedforward network by backpropagation towards
 * targets for the hidden activities of its top RBM, with stochastic meta-descent:
 * every weight has its own gain, which grows while successive steps of that weight
 * agree and shrinks when they do not. The gains start at each RBM's learning rate;
 * the weight cost joins the error gradient. The hidden biases follow the error
 * through each RBM's UpdateHiddenBiases.
 */
public class StochasticMetaDescentLearner
{
	/**
	 * Rate at which the gains change.
	 */
	private static final double META_LEARNING_RATE = 0.05;
	
	/**
	 * How long the effect of a step on the weights is remembered.
	 */
	private static final double DECAY = 0.99;
	
	private RBMNet rbmNet;
	private BatchDatasourceReaderImpl dataReader;
	private BatchDatasourceReaderImpl targetReader;
	private int batchSize;
	
	private double[] gains;
	private double[] weightTrace;
	
	public StochasticMetaDescentLearner(RBMNet rbmNet, BatchDatasourceReaderImpl dataReader, BatchDatasourceReaderImpl targetReader, int batchSize)
	{
		this.rbmNet = rbmNet;
		this.dataReader = dataReader;
		this.targetReader = targetReader;
		this.batchSize = batchSize;
		
		gains = new double[0];
		
		for (int i = 0; i < rbmNet.getNumRBMs(); i++)
		{
			double[] rbmGains = new double[rbmNet.getRBM(i).getConnectionWeightVector().length];
			Arrays.fill(rbmGains, rbmNet.getRBM(i).getLearningRate());
			gains = concat(gains, rbmGains);
		}
		
		weightTrace = new double[gains.length];
	}
	
	/**
	 * Runs one epoch over the batches.
	 * 
	 * @return the mean over the batches of the squared error of the output before each step
	 */
	public double Learn()
	{
		int numBatches = dataReader.getNumBatches(batchSize);
		double error = 0;
		
		for (int b = 0; b < numBatches; b++)
		{
			double[][] input = dataReader.getBatch(b, batchSize);
			double[][] target = targetReader.getBatch(b, batchSize);
			double[][][] activities = feedForward(input);
			double[][][] hiddenErrors = new double[rbmNet.getNumRBMs()][][];
			double[] weights = rbmNet.getConnectionWeightVector();
			double[] descent = getDescent(activities, target, hiddenErrors);
			double[] traceCurvature = new double[weights.length];
			double traceNorm = 0;
			
			error += Matrix.getMeanSquaredError(target, activities[rbmNet.getNumRBMs()]);
			
			for (double t : weightTrace)
			{
				traceNorm = Math.max(traceNorm, Math.abs(t));
			}
			
			if (traceNorm > 0)
			{
				// change of the descent direction along the trace: minus the Hessian times the trace
				double epsilon = 1e-4 / traceNorm;
				double[] shifted = new double[weights.length];
				
				for (int w = 0; w < weights.length; w++)
				{
					shifted[w] = weights[w] + epsilon * weightTrace[w];
				}
				rbmNet.setConnectionWeightVector(shifted);
				double[] shiftedDescent = getDescent(feedForward(input), target, new double[rbmNet.getNumRBMs()][][]);
				
				for (int w = 0; w < weights.length; w++)
				{
					traceCurvature[w] = (shiftedDescent[w] - descent[w]) / epsilon;
				}
			}
			
			for (int w = 0; w < weights.length; w++)
			{
				gains[w] *= Math.max(0.5, 1 + META_LEARNING_RATE * descent[w] * weightTrace[w]);
				weights[w] += gains[w] * descent[w];
				weightTrace[w] = DECAY * weightTrace[w] + gains[w] * (descent[w] + DECAY * traceCurvature[w]);
			}
			rbmNet.setConnectionWeightVector(weights);
			
			for (int i = 0; i < rbmNet.getNumRBMs(); i++)
			{
				rbmNet.getRBM(i).UpdateHiddenBiases(activities[i + 1], Matrix.subtract(activities[i + 1], hiddenErrors[i]));
			}
		}
		
		return error / numBatches;
	}
	
	/**
	 * @return the input, then the hidden activities of every RBM
	 */
	private double[][][] feedForward(double[][] input)
	{
		double[][][] activities = new double[rbmNet.getNumRBMs() + 1][][];
		activities[0] = input;
		
		for (int i = 0; i < rbmNet.getNumRBMs(); i++)
		{
			activities[i + 1] = rbmNet.getRBM(i).getHiddenActivitiesFromVisibleData(activities[i]);
		}
		
		return activities;
	}
	
	/**
	 * Backpropagates the output error through the RBMs, from the top down. The error of the top
	 * RBM's total input is target minus output, the gradient of the cross-entropy of logistic units.
	 * 
	 * @param hiddenErrors filled with the error of each RBM's hidden total input
	 * @return the weight derivatives less the weight cost, ordered as RBMNet.getConnectionWeightVector()
	 */
	private double[] getDescent(double[][][] activities, double[][] target, double[][][] hiddenErrors)
	{
		double[] descent = new double[0];
		double[][] error = Matrix.subtract(target, activities[rbmNet.getNumRBMs()]);
		
		for (int i = rbmNet.getNumRBMs() - 1; i >= 0; i--)
		{
			RBM rbm = rbmNet.getRBM(i);
			double[] derivatives = rbm.getConnectionWeightDerivativesVector(activities[i], activities[i + 1], error);
			double[] weights = rbm.getConnectionWeightVector();
			
			for (int w = 0; w < weights.length; w++)
			{
				derivatives[w] -= rbm.getWeightCost() * weights[w];
			}
			descent = concat(derivatives, descent);
			hiddenErrors[i] = error;
			
			if (i > 0)
			{
				// the visible units of RBM i are the hidden units of RBM i - 1
				double[][] layerDerivative = rbmNet.getRBM(i - 1).getHiddenLayer().getLayerDerivative(activities[i]);
				error = rbm.getVisibleLayerError(error);
				
				for (int d = 0; d < error.length; d++)
				{
					for (int v = 0; v < error[d].length; v++)
					{
						error[d][v] *= layerDerivative[d][v];
					}
				}
			}
		}
		
		return descent;
	}
	
	private static double[] concat(double[] a, double[] b)
	{
		double[] joined = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, joined, a.length, b.length);
		return joined;
	}
	
	public RBMNet getLearnedRBMNet()
	{
		return rbmNet;
	}
}
