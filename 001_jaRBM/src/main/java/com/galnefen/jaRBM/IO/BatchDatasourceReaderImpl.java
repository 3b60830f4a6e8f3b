package com.galnefen.jaRBM.IO;

import java.util.Arrays;

/**
 * Gives the rows of a data matrix in mini-batches, in their order.
 */
public class BatchDatasourceReaderImpl
{
	private double[][] data;
	
	public BatchDatasourceReaderImpl(double[][] data)
	{
		this.data = data;
	}
	
	/**
	 * @return how many batches of the size the rows fill, the last one maybe smaller
	 */
	public int getNumBatches(int batchSize)
	{
		return (data.length + batchSize - 1) / batchSize;
	}
	
	/**
	 * @return the rows of batch index, batchSize rows from row index * batchSize on, fewer at the end
	 */
	public double[][] getBatch(int index, int batchSize)
	{
		return Arrays.copyOfRange(data, index * batchSize, Math.min(data.length, (index + 1) * batchSize));
	}
}
