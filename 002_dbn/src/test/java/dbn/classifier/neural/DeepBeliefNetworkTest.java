/*
 * Tests the deep belief network and its learner: prediction quality on the sample data, an exact
 * save and load round trip, the sizes and order of feeding forward and backward, deep cloning, and
 * rejection of bad shapes, indices, stacked RBMs and parameters.
 */
package dbn.classifier.neural;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import com.galnefen.jaRBM.RBMImpl;
import com.galnefen.jaRBM.Layers.StochasticBinaryLayer;

import dbn.data.DBNFile;
import dbn.data.OptionsHandler;
import mulan.classifier.MultiLabelOutput;
import mulan.data.MultiLabelInstances;
import weka.core.Instances;

public class DeepBeliefNetworkTest
{
	@Test
	public void builtLearnerPredictsLabelsAboveChance() throws Exception
	{
		OptionsHandler options = new OptionsHandler();
		options.setArgs(new String[]{"-path", "DATA/", "-train", "sample-train.arff", "-test", "sample-test.arff", "-info", "sample.xml"});
		MultiLabelInstances train = options.getTrainSet();
		Instances test = options.getTestSet().getDataSet();
		DBLearner learner = new DBLearner();
		learner.setDBN(new DeepBeliefNetwork(new int[]{6, 8, 3}));
		learner.setThreshold(0.5);
		learner.build(train);
		
		MultiLabelOutput[] outputs = learner.makePrediction(test);
		assertEquals(test.numInstances(), outputs.length);
		int correct = 0;
		for (int i = 0; i < outputs.length; i++)
		{
			for (int l = 0; l < 3; l++)
			{
				// The six features come first, so label l sits in column 6 + l; a prediction
				// counts when its bipartition entry matches whether that value is 1.
				if (outputs[i].getBipartition()[l] == (test.instance(i).value(6 + l) == 1))
				{
					correct++;
				}
			}
		}
		// More than three quarters of all label decisions must be right.
		assertTrue(correct > 0.75 * 3 * outputs.length);
	}
	
	@Test
	public void savedNetworkComesBackWithTheSameOutputs() throws Exception
	{
		DeepBeliefNetwork dbn = new DeepBeliefNetwork(new int[]{4, 5, 3});
		File file = File.createTempFile("dbn", ".dbn");
		file.deleteOnExit();
		
		DBNFile.SaveToFile(dbn, file.getPath());
		DeepBeliefNetwork loaded = DBNFile.GetFromFile(file.getPath());
		
		double[] input = {0.1, 0.9, 0.5, 0.3};
		// A zero tolerance demands that the loaded network reproduce the outputs and weights
		// exactly.
		assertArrayEquals(dbn.feedForward(input), loaded.feedForward(input), 0);
		assertArrayEquals(dbn.getConnectionWeightVector(), loaded.getConnectionWeightVector(), 0);
	}
	
	@Test
	public void feedsForwardAndBackwardThroughAllLayers()
	{
		// Sizes 4, 5, 6 and 3 stack three RBMs: 4 to 5, 5 to 6 and 6 to 3.
		DeepBeliefNetwork dbn = new DeepBeliefNetwork(new int[]{4, 5, 6, 3});
		double[] input = {0.1, 0.9, 0.5, 0.3};
		
		assertEquals(3, dbn.feedForward(input).length);
		assertEquals(5, dbn.feedForward(new double[]{0.1, 0.9, 0.5, 0.3, 1, 0}, 0).length);
		// Three top values go back through every RBM to the four inputs, and the index form
		// starting at RBM 0 takes its five hidden values to the same four.
		assertEquals(4, dbn.feedBackward(new double[]{1, 0, 1}).length);
		assertEquals(4, dbn.feedBackward(new double[]{1, 0, 1, 1, 0}, 0).length);
		// each RBM's visible activities feed the RBM below
		double[] top = {1, 0, 1};
		double[] expected = dbn.getRBM(0).getVisibleActivitiesFromHiddenData(dbn.getRBM(1).getVisibleActivitiesFromHiddenData(dbn.getRBM(2).getVisibleActivitiesFromHiddenData(top)));
		assertArrayEquals(expected, dbn.feedBackward(top), 1e-12);
		
		DeepBeliefNetwork copy = dbn.clone();
		assertArrayEquals(dbn.feedForward(input), copy.feedForward(input), 0);
		// Changing the copy's weight must leave the original untouched, so the clone may not share
		// weight arrays.
		copy.getRBM(0).getConnectionWeights()[0][0] += 1;
		assertTrue(dbn.getRBM(0).getConnectionWeights()[0][0] != copy.getRBM(0).getConnectionWeights()[0][0]);
	}
	
	@Test
	public void refusesWrongShapesIndicesAndParameters() throws Exception
	{
		DeepBeliefNetwork dbn = new DeepBeliefNetwork(new int[]{4, 5, 3});
		DBLearner learner = new DBLearner();
		learner.setDBN(dbn);
		// Each call must throw IllegalArgumentException; catching only that type lets any other
		// exception fail the test.
		Runnable[] wrong = {
			() -> new DeepBeliefNetwork(new int[]{4, 5}),
			() -> dbn.feedForward(new double[]{1, 2, 3}),
			() -> dbn.feedBackward(new double[]{1, 2}),
			() -> learner.setMomentum(0),
			() -> learner.setLearningRate(1.5),
			() -> learner.setWeightCost(0),
			() -> learner.setThreshold(0),
			() -> learner.setBPEpochs(0),
			() -> learner.setPreTrainingEpochs(-1)};
		for (Runnable call : wrong)
		{
			try
			{
				call.run();
				fail("accepted a wrong argument");
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
		// Three layer sizes give two RBMs, so only indices 0 and 1 are valid.
		for (int index : new int[]{-1, 2})
		{
			try
			{
				dbn.feedForward(new double[]{1, 2, 3, 4}, index);
				fail("accepted RBM index " + index);
			}
			catch (ArrayIndexOutOfBoundsException expected)
			{
			}
		}
		try
		{
			// Its visible layer has 4 units while the top hidden layer has 3.
			dbn.AddRBM(new RBMImpl(new StochasticBinaryLayer(4), new StochasticBinaryLayer(2)));
			fail("stacked an RBM whose visible layer does not meet the top hidden layer");
		}
		catch (Exception expected)
		{
		}
		try
		{
			// The learner was never given a threshold, so reading one fails.
			learner.getThreshold();
			fail("gave an unset threshold");
		}
		catch (NullPointerException expected)
		{
		}
	}
}
