/*
 * Exercises the command-line flow on the sample ARFF files and on temporary ones: a full train,
 * save and test run judged by its printed text, agreement between the trained wrapper and the
 * saved network, test-set scaling, option parsing with defaults, and the errors raised when
 * options or input files are absent.
 */
package dbn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import dbn.classifier.neural.DeepBeliefNetwork;
import dbn.data.DBNFile;
import dbn.data.OptionsHandler;
import mulan.data.InvalidDataFormatException;
import weka.core.Instance;
import weka.filters.unsupervised.attribute.Normalize;

public class FlowManagerTest
{
	@Test
	public void trainsSavesAndEvaluatesTheSampleData() throws Exception
	{
		File model = new File("DATA/sample.dbn");
		// Deleting any earlier model first means the later read can only succeed if this run wrote
		// the file.
		model.delete();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Printed output is captured so its progress lines and Hamming loss can be checked; the
		// original stream is put back in the finally block even if the run throws.
		System.setOut(new PrintStream(printed));
		try
		{
			FlowManager.main(new String[]{"-path", "DATA/", "-train", "sample-train.arff", "-test", "sample-test.arff", "-targets", "3", "-l", "6", "8", "3"});
		}
		finally
		{
			System.setOut(out);
		}
		String text = printed.toString();
		
		assertTrue(text.contains("1/3 Train DBN") && text.contains("DBN saved in file: DATA/sample.dbn") && text.contains("3/3 Test Data"));
		Matcher hammingLoss = Pattern.compile("Hamming Loss: ([0-9.]+)").matcher(text);
		assertTrue(hammingLoss.find());
		// predicting no labels would miss about half of them
		assertTrue(Double.parseDouble(hammingLoss.group(1)) < 0.35);
		// The saved network's input size matches the first entry of -l, the six features.
		assertEquals(6, DBNFile.GetFromFile(model.getPath()).getNetInputSize());
		model.delete();
	}
	
	@Test
	public void savesTheNetworkThatTheThresholdWrapperTrained() throws Exception
	{
		// No -test is given, so the test set comes from the training path, as the defaults test
		// shows; small -ge and -be values keep training short.
		OptionsHandler options = FlowManager.ParseArguments(new String[]{"-path", "DATA/", "-train", "sample-train.arff", "-targets", "3", "-l", "6", "8", "3", "-ge", "5", "-be", "2"});
		LearningManager manager = new LearningManager();
		manager.SetLearnerParameters(options);
		manager.startLearning();
		
		Instance instance = options.getTestSet().getDataSet().instance(0);
		DeepBeliefNetwork saved = manager.getDBLearner().getLearnedDBN();
		// Exact equality shows that the network the manager exposes is the very one behind the
		// wrapper's confidences.
		assertArrayEquals(manager.getLearner().makePrediction(instance).getConfidences(), saved.feedForward(instance.toDoubleArray()), 0);
	}
	
	@Test
	public void scalesTheTestSetByTheTrainingRanges() throws Exception
	{
		String header = "@relation r\n@attribute f numeric\n@attribute l1 {0,1}\n@attribute l2 {0,1}\n@data\n";
		File train = File.createTempFile("scale-train", ".arff"), test = File.createTempFile("scale-test", ".arff");
		train.deleteOnExit();
		test.deleteOnExit();
		try (FileWriter trainWriter = new FileWriter(train); FileWriter testWriter = new FileWriter(test))
		{
			// Training values of f span 0 to 10, while the test values span 5 to 10.
			trainWriter.write(header + "0,0,1\n10,1,0\n");
			testWriter.write(header + "5,1,1\n10,0,0\n");
		}
		OptionsHandler options = FlowManager.ParseArguments(new String[]{"-train", train.getPath(), "-test", test.getPath(), "-targets", "2"});
		
		// Scaled by the training range, 5 becomes (5 - 0) / 10 = 0.5; scaling by the test set's
		// own range would give 0.
		assertEquals(0.5, options.getTestSet().getDataSet().instance(0).value(0), 0);
	}
	
	@Test
	public void readsOptionsWithDefaultsAndPaths() throws Exception
	{
		OptionsHandler defaults = FlowManager.ParseArguments(new String[]{"-train", "DATA/x-train.arff", "-l", "4", "5", "6", "3"});
		assertArrayEquals(new int[]{4, 5, 6, 3}, defaults.getLayers());
		assertEquals("DATA/x-train.arff", defaults.getTestPath());
		assertEquals(100, defaults.getGreedyEpochs());
		assertEquals(10, defaults.getBPEpochs());
		assertEquals(0.6, defaults.getMomentum(), 0);
		assertEquals(0.05, defaults.getLearningRate(), 0);
		assertEquals(0.00001, defaults.getWeightCost(), 0);
		assertEquals(-1, defaults.getThreshold(), 0);
		assertTrue(!defaults.getDebug());
		
		// A network saved to a temporary file beforehand lets -load succeed, and its input size of
		// 2 is read back.
		File model = File.createTempFile("dbn", ".dbn");
		model.deleteOnExit();
		DBNFile.SaveToFile(new DeepBeliefNetwork(new int[]{2, 3, 2}), model.getPath());
		OptionsHandler set = FlowManager.ParseArguments(new String[]{"-path", "DATA/", "-train", "x-train.arff", "-test", "x-test.arff", 
				"-ge", "5", "-be", "3", "-m", "0.9", "-lr", "0.2", "-wcost", "0.001", "-threshold", "0.4", "-debug", "-load", model.getPath()});
		assertEquals("DATA/x-train.arff", set.getTrainPath());
		assertEquals("DATA/x-test.arff", set.getTestPath());
		assertEquals(5, set.getGreedyEpochs());
		assertEquals(3, set.getBPEpochs());
		assertEquals(0.9, set.getMomentum(), 0);
		assertEquals(0.2, set.getLearningRate(), 0);
		assertEquals(0.001, set.getWeightCost(), 0);
		assertEquals(0.4, set.getThreshold(), 0);
		assertTrue(set.getDebug());
		assertEquals(2, set.getNN().getNetInputSize());
		
		assertEquals("here", OptionsHandler.GetFileName("C:\\some\\path\\here.arff"));
		// Only the directory, for either separator, and the last extension are removed.
		assertEquals("b.c", OptionsHandler.GetFileName("a/b.c.d"));
		// 3723456 ms is 1 hour, 2 minutes, 3 seconds and 456 ms, shown with the single tenths
		// digit 4.
		assertEquals("1:2:3.4", FlowManager.FormatMilliseconds(3723456));
	}
	
	@Test
	public void stopsWithoutOptionsOrTrainingFile() throws Exception
	{
		try
		{
			FlowManager.main(new String[0]);
			fail("ran without options");
		}
		catch (NullPointerException expected)
		{
			// Checking the message ties the exception to the missing options rather than to some
			// other null reference.
			assertEquals("Options are not set!", expected.getMessage());
		}
		try
		{
			OptionsHandler.GetData("DATA/missing-train.arff", new Normalize());
			fail("read a missing file");
		}
		catch (InvalidDataFormatException expected)
		{
			assertTrue(expected.getMessage().endsWith("Try -train \"your/path/here.arff\""));
		}
		try
		{
			// A missing network file given to -load makes parsing fail even though the training
			// file exists.
			FlowManager.ParseArguments(new String[]{"-train", "DATA/sample-train.arff", "-l", "6", "8", "3", "-load", "DATA/missing.dbn"});
			fail("went on without the network to load");
		}
		catch (InvalidDataFormatException expected)
		{
		}
	}
}
