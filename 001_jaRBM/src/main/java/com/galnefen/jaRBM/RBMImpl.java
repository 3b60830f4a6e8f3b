/*
 * Keeps the visible-to-hidden weights, indexed [visible unit][hidden unit], along with momentum
 * increments and learning settings, and turns batches of data into activities in either direction.
 * Each direction multiplies the data by the weights (or their transpose) and hands the product to
 * a layer, which adds its biases and applies its activation. The bias increments are updated here;
 * the weight increment array is only allocated here, and learners write to it through the live
 * getter. Single-vector overloads wrap the vector as a one-row batch and return row 0.
 */
package com.galnefen.jaRBM;

import java.util.Random;

import com.galnefen.jaRBM.Layers.Layer;
import com.galnefen.jaRBM.Math.Matrix;

/**
 * An RBM with any kinds of visible and hidden layers. The weights start as small
 * Gaussian random values, the biases at zero.
 */
public class RBMImpl implements RBM, Cloneable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so all instances draw their starting weights from one generator and it is not
	 * serialized.
	 */
	private static final Random random = new Random();

	protected Layer visibleLayer;
	protected Layer hiddenLayer;
	
	protected double[][] connectionWeights;
	/**
	 * Same shape as the weights and starts at zero; outside learners overwrite it after each step,
	 * so the next momentum term reads the previous update.
	 */
	protected double[][] connectionWeightIncrement;
	/**
	 * Sized to the layers' unit counts; the layer setters allocate them again.
	 */
	protected double[] visibleBiasIncrement;
	protected double[] hiddenBiasIncrement;
	
	protected double momentum = 0.5;
	protected double learningRate = 0.1;
	protected double weightCost = 0.0002;
	
	public RBMImpl(Layer visibleLayer, Layer hiddenLayer)
	{
		this.visibleLayer = visibleLayer;
		this.hiddenLayer = hiddenLayer;
		// The sizes come from the layers, so both layers must be assigned before this line.
		connectionWeights = getRandomWeights(getNumVisibleUnits(), getNumHiddenUnits());
		connectionWeightIncrement = new double[getNumVisibleUnits()][getNumHiddenUnits()];
		visibleBiasIncrement = new double[getNumVisibleUnits()];
		hiddenBiasIncrement = new double[getNumHiddenUnits()];
	}
	
	/**
	 * @return weights drawn from a Gaussian of mean 0 and standard deviation 0.01
	 */
	protected static double[][] getRandomWeights(int rows, int columns)
	{
		double[][] weights = new double[rows][columns];
		
		for (int i = 0; i < rows; i++)
		{
			for (int j = 0; j < columns; j++)
			{
				weights[i][j] = 0.01 * random.nextGaussian();
			}
		}
		
		return weights;
	}
	
	/**
	 * @return a times b, or a times the transpose of b
	 */
	protected static double[][] product(double[][] a, double[][] b, boolean transposeB)
	{
		// With transposeB the output width is the number of rows of b: hidden data [d][h] times
		// the transpose of the [v][h] weights gives [d][v].
		int columns = transposeB ? b.length : b[0].length;
		double[][] result = new double[a.length][columns];
		
		for (int i = 0; i < a.length; i++)
		{
			// Loop order i, k, j walks a row of b contiguously when b is not transposed.
			for (int k = 0; k < a[i].length; k++)
			{
				for (int j = 0; j < columns; j++)
				{
					result[i][j] += a[i][k] * (transposeB ? b[j][k] : b[k][j]);
				}
			}
		}
		
		return result;
	}
	
	public double[][] getHiddenActivitiesFromVisibleData(double[][] visibleData)
	{
		return hiddenLayer.getActivities(product(visibleData, connectionWeights, false));
	}
	
	public double[] getHiddenActivitiesFromVisibleData(double[] visibleData)
	{
		return getHiddenActivitiesFromVisibleData(new double[][]{visibleData})[0];
	}
	
	public double[][] getVisibleActivitiesFromHiddenData(double[][] hiddenData)
	{
		// Weights are stored [visible][hidden], so going down to the visible units needs the
		// transpose.
		return visibleLayer.getActivities(product(hiddenData, connectionWeights, true));
	}
	
	public double[] getVisibleActivitiesFromHiddenData(double[] hiddenData)
	{
		return getVisibleActivitiesFromHiddenData(new double[][]{hiddenData})[0];
	}
	
	/**
	 * @return hidden unit states sampled from the hidden activities
	 */
	public double[][] GenerateHiddenUnits(double[][] hiddenActivities)
	{
		return hiddenLayer.generateData(hiddenActivities);
	}
	
	public double[] GenerateHiddenUnits(double[] hiddenActivities)
	{
		return GenerateHiddenUnits(new double[][]{hiddenActivities})[0];
	}
	
	public double[][] getConnectionWeights()
	{
		return connectionWeights;
	}
	
	public double[][] getConnectionWeightIncrement()
	{
		return connectionWeightIncrement;
	}
	
	public double[] getConnectionWeightVector()
	{
		return toVector(connectionWeights);
	}
	
	public double[] getConnectionWeightIncrementVector()
	{
		return toVector(connectionWeightIncrement);
	}
	
	private static double[] toVector(double[][] matrix)
	{
		double[] vector = new double[matrix.length * matrix[0].length];
		
		for (int v = 0; v < matrix.length; v++)
		{
			// Row v lands at offset v times the row length; in a 3x2 matrix, element [1][0] goes
			// to index 2.
			System.arraycopy(matrix[v], 0, vector, v * matrix[0].length, matrix[0].length);
		}
		
		return vector;
	}
	
	public double[][] getConnectionWeightDerivatives(double[][] visibleActivities, double[][] hiddenActivities, double[][] hiddenError)
	{
		double[][] derivatives = Matrix.transposeMultiply(visibleActivities, hiddenError);
		
		for (double[] row : derivatives)
		{
			for (int h = 0; h < row.length; h++)
			{
				// Turns the batch sum into a batch mean; with 4 data vectors each entry becomes a
				// quarter of the sum.
				row[h] /= visibleActivities.length;
			}
		}
		
		return derivatives;
	}
	
	public double[] getConnectionWeightDerivativesVector(double[][] visibleActivities, double[][] hiddenActivities, double[][] hiddenError)
	{
		return toVector(getConnectionWeightDerivatives(visibleActivities, hiddenActivities, hiddenError));
	}
	
	public double[][] getVisibleLayerError(double[][] hiddenError)
	{
		// Only the weights are applied here; the caller multiplies the result by the lower layer's
		// activation derivative.
		return product(hiddenError, connectionWeights, true);
	}
	
	public void UpdateHiddenBiases(double[][] positiveActivities, double[][] negativeActivities)
	{
		updateBiases(hiddenLayer.getBiases(), hiddenBiasIncrement, positiveActivities, negativeActivities);
	}
	
	public void UpdateVisibleBiases(double[][] positiveActivities, double[][] negativeActivities)
	{
		updateBiases(visibleLayer.getBiases(), visibleBiasIncrement, positiveActivities, negativeActivities);
	}
	
	private void updateBiases(double[] biases, double[] increment, double[][] positiveActivities, double[][] negativeActivities)
	{
		// One summed difference per unit over all rows of the batch.
		double[] difference = Matrix.sumRows(Matrix.subtract(positiveActivities, negativeActivities));
		
		for (int u = 0; u < biases.length; u++)
		{
			// Example: momentum 0.5, previous increment 0.02, learning rate 0.1, summed difference
			// 0.8 over 4 rows gives 0.01 + 0.02 = 0.03. There is no weight cost on biases.
			increment[u] = momentum * increment[u] + learningRate * difference[u] / positiveActivities.length;
			// Writes into the layer's live bias array, so the layer itself changes.
			biases[u] += increment[u];
		}
	}
	
	public double getMomentum()
	{
		return momentum;
	}
	
	public void setMomentum(double momentum)
	{
		this.momentum = momentum;
	}
	
	public double getLearningRate()
	{
		return learningRate;
	}
	
	public void setLearningRate(double learningRate)
	{
		this.learningRate = learningRate;
	}
	
	public double getWeightCost()
	{
		return weightCost;
	}
	
	public void setWeightCost(double weightCost)
	{
		this.weightCost = weightCost;
	}
	
	public Layer getVisibleLayer()
	{
		return visibleLayer;
	}
	
	public Layer getHiddenLayer()
	{
		return hiddenLayer;
	}
	
	public int getNumVisibleUnits()
	{
		return visibleLayer.getNumUnits();
	}
	
	public int getNumHiddenUnits()
	{
		return hiddenLayer.getNumUnits();
	}
	
	/**
	 * The new layer's biases start with no momentum.
	 */
	public void setVisibleLayerType(Layer visibleLayer)
	{
		this.visibleLayer = visibleLayer;
		// The weights are not resized, so products only line up if the new layer has as many units
		// as the old one.
		visibleBiasIncrement = new double[getNumVisibleUnits()];
	}
	
	/**
	 * The new layer's biases start with no momentum.
	 */
	public void setHiddenLayerType(Layer hiddenLayer)
	{
		this.hiddenLayer = hiddenLayer;
		hiddenBiasIncrement = new double[getNumHiddenUnits()];
	}
	
	@Override
	public RBMImpl clone()
	{
		try
		{
			// The shallow copy carries over the scalar settings; every array and layer is then
			// replaced by a copy so that training the copy leaves this RBM unchanged.
			RBMImpl copy = (RBMImpl) super.clone();
			copy.visibleLayer = visibleLayer.clone();
			copy.hiddenLayer = hiddenLayer.clone();
			copy.connectionWeights = Matrix.clone(connectionWeights);
			copy.connectionWeightIncrement = Matrix.clone(connectionWeightIncrement);
			copy.visibleBiasIncrement = visibleBiasIncrement.clone();
			copy.hiddenBiasIncrement = hiddenBiasIncrement.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot happen, since this class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
