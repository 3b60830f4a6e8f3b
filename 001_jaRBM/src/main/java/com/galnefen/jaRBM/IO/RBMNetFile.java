package com.galnefen.jaRBM.IO;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.galnefen.jaRBM.RBMNet;

/**
 * Saves an RBMNet, of whatever class, to a file with Java serialization and reads it back.
 */
public class RBMNetFile
{
	/**
	 * @throws IllegalStateException if the file cannot be read or holds no RBMNet
	 */
	public static RBMNet GetFromFile(String filename)
	{
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(filename)))
		{
			return (RBMNet) in.readObject();
		}
		catch (IOException | ClassNotFoundException | ClassCastException e)
		{
			throw new IllegalStateException("Cannot read an RBMNet from " + filename + ": " + e, e);
		}
	}
	
	/**
	 * @throws IllegalStateException if the file cannot be written
	 */
	public static void SaveToFile(RBMNet rbmNet, String filename)
	{
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filename)))
		{
			out.writeObject(rbmNet);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot save the RBMNet to " + filename + ": " + e, e);
		}
	}
}
