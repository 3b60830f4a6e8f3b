package dbn.convert;

import mulan.classifier.MultiLabelOutput;

import weka.core.Instance;
import weka.core.Instances;

/**
 * 
 * This class handles conversions from MultiLabelOutput to double or boolean
 * values, and formatting compatibility. 
 * 
 */
public abstract class Converter {

    /**
     * Threshold is used for rounding values when converting from MultiLabelOutput to boolean matrix.
     */
    protected static double threshold = 0.45;
    
    /**
     * 
     * Takes an array of MultiLabeloutput objects and returns their 
     * boolean values matrix.
     * 
     * @param Z - MultiLabelOutput object array
     * @return matrix of boolean values
     */
    public static boolean[][] MultiLabelOutputArrayToBipartitionArray(MultiLabelOutput Z[])
    {
    	// A null array is rejected, but a null element is not checked here and fails inside
    	// MultiLabelOutputToBipartition. An empty array gives an empty matrix, and rows may differ
    	// in length.
    	if(Z == null)
    		throw new NullPointerException("The Z parameter is not set!");
    	
    	boolean[][] bipartition = new boolean[Z.length][];
    	for(int i = 0; i < Z.length; i++)
    		bipartition[i] = MultiLabelOutputToBipartition(Z[i]);
    	
    	return bipartition;
    }
    
    /**
     * 
     * Takes an array of MultiLabeloutput objects and returns their 
     * double values matrix.
     * 
     * @param Z - MultiLabelOutput object array
     * @return matrix of double values
     */
    public static double[][] MultiLabelOutputArrayToDoubleMatrix(MultiLabelOutput Z[])
    {
    	if(Z == null)
    		throw new NullPointerException("The Z parameter is not set!");
    	
    	double[][] Z_double = new double[Z.length][];
    	for(int i = 0; i < Z.length; i++)
    		Z_double[i] = MultiLabelOutputToDoubleArray(Z[i]);
    	
    	return Z_double;
    }
    
    /**
     * 
     * Takes a MultiLabelOutput object and returns an array of it's boolean values.
     * Carefull when using! If given MultiLabelOutput object contains 
     * confidances only values calculated with the current threshold will be given.
     * 
     * @param z - MultiLabelOutput object
     * @return array of boolean values
     */
    public static boolean[] MultiLabelOutputToBipartition(MultiLabelOutput z)
    {
    	boolean[] result;
    	
    	// Order of use: a stored bipartition wins, then thresholded confidences, then ranking.
    	// This differs from MultiLabelOutputToDoubleArray, which prefers confidences.
    	if(!z.hasBipartition())
    	{
    		if(z.hasConfidences())
    		{
    			int i =0;
    			result = new boolean[z.getConfidences().length];
    			for(double confidence : z.getConfidences())
    			{
    				// A confidence equal to the threshold counts as true.
    				result[i++] = (confidence >= threshold);
    			}   			
    		}
    		else if(z.hasRanking())
    		{
    			int i = 0;
    			result = new boolean[z.getRanking().length];
    			for(int rank : z.getRanking())
    			{
    				// Rank 1 is the most relevant: with 4 labels and threshold 0.45, ranks 1 to 4
    				// give 1, 0.75, 0.5 (true) and 0.25 (false).
    				result[i++] = (double)(z.getRanking().length - rank + 1) / z.getRanking().length >= threshold;
    			}
    		}
    		else
    			throw new NullPointerException("The Z parameter is not set!");
    	}
    	else
    		result = z.getBipartition();
    	
    	return result;
    }
    
    /**
     * 
     * Takes a MultiLabelOutput object and returns an array of it's double values.
     * 
     * First values priority is set to confidences. If given MultiLabelOutput object only contains bipartitions,
     * then fixed 1.0d and 1.0e-5d values for one and zero bits will be returned.
     * 
     * @param z - MultiLabelOutput object
     * @return double array of values
     */
    public static double[] MultiLabelOutputToDoubleArray(MultiLabelOutput z)
    {
    	double[] result;
    	
    	// Order of use: confidences, then ranking, then bipartition.
    	if(!z.hasConfidences())
    	{	
    		if(z.hasRanking())
    		{
    			int i = 0;
    			result = new double[z.getRanking().length];
    			for(int rank : z.getRanking())
    			{
    				// Rank 1 is the most relevant and gets 1, e.g. rank 3 of 4 labels gives 0.5.
    				result[i++] = (double)(z.getRanking().length - rank + 1) / z.getRanking().length;    				
    			}
    		}
    		else if(z.hasBipartition())
    		{
    			int i = 0;
    			result = new double[z.getBipartition().length];
    			for(boolean bit : z.getBipartition())
    			{
    				// A false bit becomes 1.0e-5 rather than 0, so no entry of this branch is
    				// exactly zero.
    				result[i++] = bit ? 1d : 1.0e-5d;
    			}
    		}
    		else
    			throw new NullPointerException("The Z parameter is not set!");
    	}
    	else
    		result = z.getConfidences();
    	
    	return result;
    }
    
    /**
     * 
     * Returns a boolean matrix representation of a portion of columns from the given
     * instances. N x P <br> N - instances size <br> P - number of desired features. <br> <br>
     * Values are compared against the current threshold.
     * 
     * @param instances - input data
     * @param indices - portion of desired columns in instances
     * @return N x P matrix.
     */
    public static boolean[][] InstancesToBipartitionArray(Instances instances, int[] indices)
    {
    	if(instances == null)
    		throw new NullPointerException("Parameter \"instances\" is not set!");
    	
    	if(indices == null)
    		throw new NullPointerException("parameter \"indices\" is not set!");
    	
    	// Rows follow instance order, and each row has indices.length entries.
    	boolean[][] dataset = new boolean[instances.numInstances()][];
    	
    	for(int i = 0; i < dataset.length; i++)
    	{
    		dataset[i] = InstanceToBipartition(instances.instance(i), indices);
    	}
    	
    	return dataset;
    }
    
    /**
     * 
     * Returns a double matrix representation of a portion of columns from the given
     * instances. N x P <br> N - instances size <br> P - number of desired features. <br> <br>
     * 
     * @param instances - input data
     * @param indices - portion of desired columns in instances
     * @return N x P matrix.
     */
    public static double[][] InstancesToDoubleMatrix(Instances instances, int[] indices)
    {
    	if(instances == null)
    		throw new NullPointerException("Parameter \"instances\" is not set!");
    	
    	if(indices == null)
    		throw new NullPointerException("parameter \"indices\" is not set!");
    	
    	double[][] dataset = new double[instances.numInstances()][];
    	
    	for(int i = 0; i < dataset.length; i++)
    	{
    		dataset[i] = InstanceToDoubleArray(instances.instance(i), indices);
    	}
    	
    	return dataset;
    }
    
    /**
     * 
     * Returns a boolean array representation of a portion of values from the given
     * Instance. Values are compared against the current threshold.
     * 
     * @param instance - input instance
     * @param indices - portion of desired values in instance
     * @return boolean array of indexes specified.
     */
    public static boolean[] InstanceToBipartition(Instance instance, int[] indices)
    {
    	if(instance == null)
    		throw new NullPointerException("Parameter \"instance\" is not set!");
    	
    	if(indices == null)
    		throw new NullPointerException("parameter \"indices\" is not set!");
    	
    	boolean[] data = new boolean[indices.length];
    	
    	int i = 0;
    	for(int index : indices)
    	{
    		// Each index must be below the instance's attribute count, or the array access throws.
    		// A value equal to the threshold counts as true.
    		data[i++] = instance.toDoubleArray()[index] >= threshold;
    	}
    	
    	return data;
    }
    
    /**
     * 
     * Returns a double array representation of a portion of values from the given
     * Instance. Double value is used.
     * 
     * @param instance - input instance
     * @param indices - portion of desired values in instance
     * @return double array of indexes specified.     
     */
    public static double[] InstanceToDoubleArray(Instance instance, int[] indices)
    {
    	if(instance == null)
    		throw new NullPointerException("Parameter \"instance\" is not set!");
    	
    	if(indices == null)
    		throw new NullPointerException("parameter \"indices\" is not set!");
    	
    	double[] data = new double[indices.length];
    	
    	int i = 0;
    	for(int index : indices)
    	{
    		// The whole instance is converted once per index, and only the selected positions are
    		// kept.
    		data[i++] = instance.toDoubleArray()[index];
    	}
    	
    	return data;
    }
    
    /**
     * Sets the confidance threshold.
     * @param threshold new threshold value
     */
    public static void SetThreshold(double threshold)
    {
    	// The threshold is static, so a new value affects every later conversion in the process.
    	// It is not range checked.
    	Converter.threshold = threshold;
    }
}
