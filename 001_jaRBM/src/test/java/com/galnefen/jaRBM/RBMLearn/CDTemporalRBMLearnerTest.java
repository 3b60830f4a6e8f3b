/*
 * Trains a temporal RBM on a four-step cycle of two-value vectors, where each example gives two
 * consecutive slices as history and the next slice as the output, and checks that the error
 * returned by the learner falls below a quarter of its first value.
 */
package com.galnefen.jaRBM.RBMLearn;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.galnefen.jaRBM.TemporalRBM;
import com.galnefen.jaRBM.Layers.LinearLayer;
import com.galnefen.jaRBM.Layers.StochasticBinaryLayer;

public class CDTemporalRBMLearnerTest
{
	@Test
	public void learnsPeriodicSequenceFromItsHistory()
	{
		double[][] sequence = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
		int numExamples = 8;
		// historical[t][d] is slice t of example d; the output slice follows both
		double[][][] historical = new double[2][numExamples][];
		double[][] output = new double[numExamples][];
		for (int d = 0; d < numExamples; d++)
		{
			// For d = 3 the history is {0, -1} then {1, 0} and the output is {0, 1}, wrapping
			// around the cycle.
			historical[0][d] = sequence[d % 4];
			historical[1][d] = sequence[(d + 1) % 4];
			output[d] = sequence[(d + 2) % 4];
		}
		
		CDTemporalRBMLearner learner = new CDTemporalRBMLearner(new TemporalRBM(new LinearLayer(2), new StochasticBinaryLayer(8), 2));
		double first = learner.Learn(historical, output);
		double last = first;
		for (int epoch = 0; epoch < 1000; epoch++)
		{
			last = learner.Learn(historical, output);
		}
		
		assertTrue(last < first / 4);
		assertTrue(learner.Learn(new double[][]{sequence[0], sequence[1]}, sequence[2]) >= 0);
	}
}
