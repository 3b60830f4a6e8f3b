package dbn.data;

import dbn.classifier.neural.DeepBeliefNetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import mulan.data.InvalidDataFormatException;
import mulan.data.MultiLabelInstances;

import weka.core.Utils;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Normalize;

/**
 * 
 * This class resolves options given via program arguments. Then 
 * sets usable variables for other classes in this program. 
 * 
 */
public class OptionsHandler
{
	/**
	 * Maps option names, as given after "-" on the command line, to the labels that setArgs and
	 * readArg switch on.
	 */
	private final HashMap<String, String> DECODER = new HashMap<String, String>();
	
	private String folderPath = "";
	private DeepBeliefNetwork nn = null;
	private String train = null;
	private String test = null;
	/**
	 * Static because the static GetData reads these two values. The last setArgs call sets them
	 * for every instance.
	 */
	private static String xmlInfoPath = null;
	private static int targets = 0;
	private ArrayList<Integer> layers = new ArrayList<Integer>();
	/**
	 * Fitted to the ranges of the training set by getTrainSet, and applied to the test set.
	 */
	private Normalize trainingNorm = null;
	
	private String type = null;
	
	private int greedyEpochs   = 100;
	private int bpEpochs       = 10;
	private double momentum     = 0.6;
	private double learningRate = 0.05;
	private double weightCost   = .00001;
	
	private double threshold    = -1;
	
	private boolean debug = false;
	
	public OptionsHandler()
	{
		DECODER.put("train", "training arff file");
		DECODER.put("test", "testing arff file");
		DECODER.put("targets", "number of targets");
		DECODER.put("l", "layers");
		DECODER.put("ge", "greedy epochs");
		DECODER.put("be", "bp epochs");
		DECODER.put("m", "momentum");
		DECODER.put("lr", "learning rate");
		DECODER.put("wcost", "weight cost");
		DECODER.put("threshold", "threshold");
		DECODER.put("debug", "debug");
		DECODER.put("load", "load dbn file");
	}
	
	/**
	 * Decodes arguments and sets private options accordingly
	 * @param args
	 * @throws IOException
	 * @throws Exception
	 */
	public void setArgs(String[] args) throws IOException, Exception
	{
		// Each option is read in its own try, so a missing or malformed value leaves the default
		// in place.
		try
		{
			folderPath = Utils.getOption("path", args);
		}
		catch (Exception ex) {   }
		
		try
		{
			xmlInfoPath = Utils.getOption("info", args);
			// An empty value means no info file. Otherwise the path is prefixed with folderPath.
			if(xmlInfoPath.equals(""))
				xmlInfoPath = null;
			else //Have location
				xmlInfoPath = folderPath + xmlInfoPath;
		}
		catch (Exception ex) {   }
				
		try
		{
			// If the value does not parse, targets stays 0.
			targets = Integer.parseInt(Utils.getOption("targets", args));
		}
		catch (Exception ex) {   }
		
		try
		{
			if(Utils.getFlag("debug", args))
			{
				debug = true;
			}
		}
		catch (Exception ex)
		{   }
		
		// Iteration order over HashMap keys is unspecified, so no option here may rely on another
		// being read first.
		for(String option : DECODER.keySet())
		{
			String flag;
			try
			{
				flag = Utils.getOption(option, args);
				// Utils.getOption returns an empty string when the option is absent, and the
				// default is kept.
				if(flag.equals(""))
					continue;
			}
			catch (Exception ex)
			{
				continue;
			}
			
			// type is a field so readArg can tell which option the value belongs to.
			type = DECODER.get(option);
			switch(type)
			{
				case "layers":
							layers = new ArrayList<Integer>();
							layers.add(Integer.parseInt(flag));
							
							// Consumed arguments are blanked, so further layer sizes follow an empty entry
							for(int i = 0; i < args.length - 1; ++i)
								if(args[i].equals("") && args[i + 1].matches("[0-9]+"))
								{
									layers.add(Integer.parseInt(args[i + 1]));
									args[i + 1] = "";
								}
							break;
				default:
							// Number parse errors from readArg are not caught and leave setArgs.
							readArg(flag);
			}
				
		}
	}

	private void readArg(String arg) throws InvalidDataFormatException
	{
		switch(type)
		{
			case "training arff file":	train = arg; type = ""; break;
			case "testing arff file":	test = arg; type = ""; break;
			case "greedy epochs":	    greedyEpochs = Integer.parseInt(arg); break;
			case "bp epochs":		    bpEpochs = Integer.parseInt(arg); break;
			case "momentum":		    momentum = Double.parseDouble(arg); break;
			case "learning rate":	    learningRate = Double.parseDouble(arg); break;
			case "threshold":			threshold = Double.parseDouble(arg); break;
			case "weight cost":			weightCost = Double.parseDouble(arg); break;
			case "load dbn file":       
				try
				{
					// A failed load stops the option reading rather than building a new network.
					nn = DBNFile.GetFromFile(arg);
				}
				catch(Exception ex)
				{	throw new InvalidDataFormatException("Cannot load the network file " + arg + ": " + ex.getMessage(), ex);	}
				break;
		}
	}
	
	/**
	 * Prepares and returns data for given path string.
	 * @param path to .arff file
	 * @param norm a new filter, fitted here to the ranges of this file, or one already fitted to
	 * the training file, whose ranges then scale this file too
	 * @return Multi label instances of given file.
	 * @throws InvalidDataFormatException if path is not available or data is not in .arff format
	 */
	public static MultiLabelInstances GetData(String path, Normalize norm) throws InvalidDataFormatException
	{
		  try
		  {
			  MultiLabelInstances mli;
			  
			  //Read data/
			  if(xmlInfoPath != null)
				  mli = new MultiLabelInstances(path, xmlInfoPath);
			  else
				  mli = new MultiLabelInstances(path, targets);  // if xml path is omitted try to take the last N values
			  
			  //Normalize
			  if(norm.isOutputFormatDefined() || norm.setInputFormat(mli.getDataSet()))
				  mli = mli.reintegrateModifiedDataSet(Filter.useFilter(mli.getDataSet(), norm));
							 
			  return mli;
		  }
		  catch(Exception ex)
		  {
			  // Every failure, including a bad path, is rewrapped with a usage hint.
			  throw new InvalidDataFormatException(ex.getMessage() + "\n" + "Try -train \"your/path/here.arff\"");
		  }
	}
	
	/**
	 * Default getter for training set
	 * @return Training set. If returned set does not need to contain last values as targets default constructor is used as: the last N inputs are targets
	 * @throws InvalidDataFormatException
	 */
    public MultiLabelInstances getTrainSet() throws InvalidDataFormatException
	{		
		return GetData(getTrainPath(), trainingNorm = new Normalize());
	}
	
	/**
	 * Default getter for test set, scaled by the ranges of the training set (read here if it was
	 * not read yet)
	 * @return Test set. If returned set does not need to contain last values as targets default constructor is used as: the last N inputs are targets
	 * @throws InvalidDataFormatException
	 */
	public MultiLabelInstances getTestSet() throws InvalidDataFormatException
	{		
		if(trainingNorm == null)
			getTrainSet();
		return GetData(getTestPath(), trainingNorm);		
	}
	
	/**
	 * Getter for training file path
	 * @return
	 */
	public String getTrainPath()
	{
		if(train == null || train.equals(""))
			throw new NullPointerException("Training dataset path has not set! Try -train \"your/path/here.arff\"");
		
		return folderPath + train;
	}
	
	/**
	 * Getter for testing file path. Returns training path otherwise
	 * @return
	 */
	public String getTestPath()
	{
		// With no testing file given, evaluation runs on the training file.
		if(test == null || test.equals(""))
			return getTrainPath();
		
		return folderPath + test;
	}
	
	/**
	 * Getter for layer integer array. As several layers can be set at the arguments path. 
	 * 
	 * @return all layers as integers
	 */
	public int[] getLayers()
	{
		int[] t_layers = new int[layers.size()];
		for(int i = 0; i < layers.size(); ++i)
			t_layers[i] = layers.get(i);

		if(layers.isEmpty())
			throw new NullPointerException("Number of units per layer has not set. Try -l {layers} in your arguments path. e.g. \"-l 4 5 3\"");
		
		return t_layers;
	}
	
	/**
	 * Getter for greedy epoch number 
	 * @return
	 */
	public int getGreedyEpochs() 
	{
		return greedyEpochs;
	}

	/**
	 * Getter for backpropagation epoch number 
	 * @return
	 */
	public int getBPEpochs()
	{
		return bpEpochs;
	}

	/**
	 * Getter for momentum value
	 * @return
	 */
	public double getMomentum()
	{
		return momentum;
	}

	/**
	 * Getter for learning rate value
	 * @return
	 */
	public double getLearningRate()
	{
		return learningRate;
	}
	
	/**
	 * Getter for weight cost value
	 * @return
	 */
    public double getWeightCost()
    {
        return weightCost;
    }
	
	/**
	 * Getter for debugging mode
	 * @return
	 */
	public boolean getDebug()
	{
		return debug;
	}	
	
	/**
	 * Getter for threshold value
	 * @return
	 */
	public double getThreshold()
	{
		return threshold;
	}
	
	/**
	 * Getter for DBN object
	 * @return If a DBN file is specified, loads and returns. Otherwise returns a new DBN
	 */
	public DeepBeliefNetwork getNN()
	{
		// A loaded network takes precedence, and the layer options are then ignored.
		return nn == null ? new DeepBeliefNetwork(getLayers()) : nn;
	}
	
	/**
	 * Strips the path from file name. E.g. "path" = C:\some\path\here --> returns "here"
	 * @param path file or directory path
	 * @return the name of the file or directory without the path.
	 */
	public static String GetFileName(String path)
	{
		int pos;
		String fileName;
		// The backslash is only searched when no "/" is present. For example,
		// "C:\some\path\here.arff" gives "here".
		if((pos = path.lastIndexOf("/")) >= 0 || (pos = path.lastIndexOf("\\")) >= 0)
			fileName = path.substring(pos + 1);
		else
			fileName = path;
		
		// Only the last extension is removed, e.g. "a/b.c.d" gives "b.c".
		if((pos = fileName.lastIndexOf(".")) >= 0)
			fileName = fileName.substring(0, pos);
		
		return fileName;
	}	
}
