/*
 * Checks the static conversions between multi-label outputs, Weka instances and boolean or double
 * arrays; they depend on a threshold set through Converter.SetThreshold, so each test sets it
 * first.
 */
package dbn.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

import mulan.classifier.MultiLabelOutput;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

public class ConverterTest
{
	@Test
	public void convertsOutputsByBipartitionConfidencesOrRanking()
	{
		Converter.SetThreshold(0.45);
		boolean[] bipartition = {true, false, true};
		MultiLabelOutput both = new MultiLabelOutput(bipartition, new double[]{0.1, 0.9, 0.2});
		MultiLabelOutput confidences = new MultiLabelOutput(new double[]{0.2, 0.45, 0.7});
		// rank 1 is the most relevant label
		MultiLabelOutput ranking = new MultiLabelOutput(new int[]{3, 1, 4, 2});
		
		// A present bipartition is returned as it is, even though the confidences 0.1, 0.9, 0.2
		// would threshold to the opposite.
		assertArrayEquals(bipartition, Converter.MultiLabelOutputToBipartition(both));
		// At 0.45 the value 0.45 itself counts as relevant.
		assertArrayEquals(new boolean[]{false, true, true}, Converter.MultiLabelOutputToBipartition(confidences));
		// Ranks 3, 1, 4, 2 become confidences 0.5, 1, 0.25, 0.75, so at 0.45 only rank 4 falls
		// below.
		assertArrayEquals(new boolean[]{true, true, false, true}, Converter.MultiLabelOutputToBipartition(ranking));
		
		assertArrayEquals(new double[]{0.1, 0.9, 0.2}, Converter.MultiLabelOutputToDoubleArray(both), 0);
		// The expected values fit (4 - rank + 1) / 4.
		assertArrayEquals(new double[]{0.5, 1, 0.25, 0.75}, Converter.MultiLabelOutputToDoubleArray(ranking), 0);
		// A bipartition alone converts true to 1 and false to 1.0e-5.
		assertArrayEquals(new double[]{1, 1.0e-5, 1}, Converter.MultiLabelOutputToDoubleArray(new MultiLabelOutput(bipartition)), 0);
		
		MultiLabelOutput[] outputs = {both, confidences};
		assertArrayEquals(new boolean[][]{bipartition, {false, true, true}}, Converter.MultiLabelOutputArrayToBipartitionArray(outputs));
		assertArrayEquals(new double[]{0.2, 0.45, 0.7}, Converter.MultiLabelOutputArrayToDoubleMatrix(outputs)[1], 0);
		
		Converter.SetThreshold(0.8);
		assertArrayEquals(new boolean[]{false, false, false}, Converter.MultiLabelOutputToBipartition(confidences));
		// The threshold is static and stays set for later tests, so it is put back.
		Converter.SetThreshold(0.45);
		try
		{
			Converter.MultiLabelOutputArrayToDoubleMatrix(null);
			fail("converted no outputs");
		}
		catch (NullPointerException expected)
		{
		}
	}
	
	@Test
	public void takesChosenColumnsOfInstances()
	{
		Converter.SetThreshold(0.45);
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		for (String name : new String[]{"a", "b", "c"})
		{
			attributes.add(new Attribute(name));
		}
		Instances instances = new Instances("data", attributes, 2);
		instances.add(new DenseInstance(1, new double[]{0.1, 0.5, 0.9}));
		instances.add(new DenseInstance(1, new double[]{0.6, 0.2, 0.45}));
		// Indices pick and order columns, so column 2 comes before column 0 in each row.
		int[] indices = {2, 0};
		
		assertArrayEquals(new double[][]{{0.9, 0.1}, {0.45, 0.6}}, Converter.InstancesToDoubleMatrix(instances, indices));
		// With 0.45 as threshold, 0.45 and 0.6 are true and 0.1 is false.
		assertArrayEquals(new boolean[][]{{true, false}, {true, true}}, Converter.InstancesToBipartitionArray(instances, indices));
		assertTrue(Converter.InstanceToDoubleArray(instances.instance(0), new int[0]).length == 0);
	}
}
