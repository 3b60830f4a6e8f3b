package com.galnefen.jaRBM.Math;

/**
 * Static helpers on double arrays. A matrix is indexed [row][column] and
 * is assumed to be rectangular; no helper changes its arguments.
 */
public class Matrix 
{

	/**
	 * @return a - b, element by element
	 */
	public static double[][] subtract(double[][] a, double[][] b)
	{
		double[][] result = new double[a.length][a[0].length];
		
		for (int i = 0; i < a.length; i++)
		{
			for (int j = 0; j < a[0].length; j++)
			{
				result[i][j] = a[i][j] - b[i][j];
			}
		}
		
		return result;
	}
	
	/**
	 * @return a with the vector b subtracted from every row
	 */
	public static double[][] subtract(double[][] a, double[] b)
	{
		double[][] result = new double[a.length][a[0].length];
		
		for (int i = 0; i < a.length; i++)
		{
			for (int j = 0; j < a[0].length; j++)
			{
				result[i][j] = a[i][j] - b[j];
			}
		}
		
		return result;
	}
	
	/**
	 * @return a + b, element by element
	 */
	public static double[][] add(double[][] a, double[][] b)
	{
		double[][] result = new double[a.length][a[0].length];
		
		for (int i = 0; i < a.length; i++)
		{
			for (int j = 0; j < a[0].length; j++)
			{
				result[i][j] = a[i][j] + b[i][j];
			}
		}
		
		return result;
	}
	
	/**
	 * @return a matrix of zeros with the shape of a
	 */
	public static double[][] zero(double[][] a)
	{
		return new double[a.length][a[0].length];
	}
	
	/**
	 * @return the product of the transpose of a with b, sized [columns of a][columns of b];
	 *         a and b must have the same number of rows
	 */
	public static double[][] transposeMultiply(double[][] a, double[][] b)
	{
		double[][] result = new double[a[0].length][b[0].length];
		
		for (int r = 0; r < a.length; r++)
		{
			for (int i = 0; i < a[0].length; i++)
			{
				for (int j = 0; j < b[0].length; j++)
				{
					result[i][j] += a[r][i] * b[r][j];
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @return one sum per column, taken over all the rows
	 */
	public static double[] sumRows(double[][] a)
	{
		double[] result = new double[a[0].length];
		
		for (double[] row : a)
		{
			for (int j = 0; j < row.length; j++)
			{
				result[j] += row[j];
			}
		}
		
		return result;
	}
	
	/**
	 * @return the mean, over all the elements, of the squared differences of a and b
	 */
	public static double getMeanSquaredError(double[][] a, double[][] b)
	{
		double sum = 0;
		
		for (int i = 0; i < a.length; i++)
		{
			for (int j = 0; j < a[0].length; j++)
			{
				sum += (a[i][j] - b[i][j]) * (a[i][j] - b[i][j]);
			}
		}
		
		return sum / (a.length * a[0].length);
	}
	
	/**
	 * @return a deep copy of a
	 */
	public static double[][] clone(double[][] a)
	{
		double[][] result = new double[a.length][];
		
		for (int i = 0; i < a.length; i++)
		{
			result[i] = a[i].clone();
		}
		
		return result;
	}
	
	/**
	 * Prints the matrix to standard output, a line per row.
	 */
	public static void printMatrix(double[][] a)
	{
		System.out.print(toString(a));
	}
	
	/**
	 * @return the matrix as text, a line per row with the values separated by tabs
	 */
	public static String toString(double[][] a)
	{
		StringBuilder sb = new StringBuilder();
		
		for (double[] row : a)
		{
			for (int j = 0; j < row.length; j++)
			{
				sb.append(j == 0 ? "" : "\t").append(String.format("%.4f", row[j]));
			}
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
