/*
 * Checks the RBM learners on small data: backpropagation that drives an RBM's hidden activities
 * toward targets, contrastive divergence that lowers reconstruction error, and the exact
 * arithmetic of weight increments with momentum and weight cost.
 */
package com.galnefen.jaRBM.RBMLearn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.galnefen.jaRBM.RBMImpl;
import com.galnefen.jaRBM.Math.Matrix;
import com.galnefen.jaRBM.Layers.LinearLayer;
import com.galnefen.jaRBM.Layers.StochasticBinaryLayer;

public class RBMLearnersTest
{
	@Test
	public void backpropBringsHiddenActivitiesToTargets()
	{
		RBMImpl rbm = new RBMImpl(new LinearLayer(2), new StochasticBinaryLayer(2));
		double[][] inputs = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};
		// Column 0 of the targets is the AND of the two inputs and column 1 their OR.
		double[][] targets = {{0, 0}, {0, 1}, {0, 1}, {1, 1}};
		
		// the error carried back is that of the weights that gave the output, not of the updated ones
		RBMImpl before = rbm.clone();
		double[][] error = Matrix.subtract(targets, rbm.getHiddenActivitiesFromVisibleData(inputs));
		assertArrayEquals(before.getVisibleLayerError(error)[1], BackpropRBMLearner.backProp(rbm, inputs[1], rbm.getHiddenActivitiesFromVisibleData(inputs)[1], error[1]), 0);
		
		double first = BackpropRBMLearner.Learn(rbm, inputs, targets);
		double last = first;
		for (int epoch = 0; epoch < 3000; epoch++)
		{
			last = BackpropRBMLearner.Learn(rbm, inputs, targets);
		}
		
		assertTrue(last < first / 4);
		double[][] outputs = rbm.getHiddenActivitiesFromVisibleData(inputs);
		for (int d = 0; d < inputs.length; d++)
		{
			// Stochastic binary hidden units are only required to come within 0.3 of each target,
			// not to match it exactly.
			assertArrayEquals(targets[d], outputs[d], 0.3);
		}
	}
	
	@Test
	public void contrastiveDivergenceLowersReconstructionError()
	{
		RBMImpl rbm = new RBMImpl(new StochasticBinaryLayer(6), new StochasticBinaryLayer(4));
		// Two complementary patterns, each repeated, give the hidden layer a structure to find.
		double[][] data = {{1, 1, 1, 0, 0, 0}, {0, 0, 0, 1, 1, 1}, {1, 1, 1, 0, 0, 0}, {0, 0, 0, 1, 1, 1}};
		
		double first = CDStochasticRBMLearner.Learn(rbm, data, 1);
		double last = first;
		for (int epoch = 0; epoch < 2000; epoch++)
		{
			last = CDStochasticRBMLearner.Learn(rbm, data, 2);
		}
		
		// The first error must start high so that the final bound shows learning rather than a
		// lucky start.
		assertTrue(first > 0.2);
		assertTrue(last < 0.05);
	}
	
	@Test
	public void incrementsCarryMomentumAndWeightCost()
	{
		RBMImpl rbm = new RBMImpl(new LinearLayer(1), new LinearLayer(1));
		rbm.setMomentum(0.9);
		rbm.setLearningRate(0.5);
		rbm.setWeightCost(0.01);
		rbm.getConnectionWeights()[0][0] = 1.0;
		rbm.getConnectionWeightIncrement()[0][0] = 0.1;
		
		// momentum * increment + rate * (derivative - cost * weight) = 0.09 + 0.5 * (0.2 - 0.01)
		double[][] updates = BackpropRBMLearner.getConnectionWeightUpdates(rbm, new double[][]{{1}}, new double[][]{{0.5}}, new double[][]{{0.2}});
		assertEquals(0.185, updates[0][0], 1e-12);
		assertEquals(0.185, BackpropRBMLearner.getConnectionWeightUpdatesVector(rbm, new double[][]{{1}}, new double[][]{{0.5}}, new double[][]{{0.2}})[0], 1e-12);
		
		// Applying the updates adds them to the weight, 1.0 + 0.185 = 1.185, and keeps them as the
		// increment that the next momentum term uses.
		BackpropRBMLearner.updateWeights(rbm, updates);
		assertEquals(1.185, rbm.getConnectionWeights()[0][0], 1e-12);
		assertEquals(0.185, rbm.getConnectionWeightIncrement()[0][0], 1e-12);
		
		// contrastive divergence on one vector through linear units, which sample as they are:
		// hidden w, reconstruction w^2, its hidden w^3, so the difference is w - w^4 * w
		double w = 1.185;
		CDStochasticRBMLearner.Learn(rbm, new double[][]{{1}}, 1);
		// Numerically w^5 is about 2.337, so the bracket is about -1.163 and the expected
		// increment about 0.1665 - 0.5817 = -0.415, lowering the weight to about 0.770.
		double expected = 0.9 * 0.185 + 0.5 * (w - Math.pow(w, 5) - 0.01 * w);
		assertEquals(w + expected, rbm.getConnectionWeights()[0][0], 1e-9);
		assertEquals(expected, rbm.getConnectionWeightIncrement()[0][0], 1e-9);
	}
}
