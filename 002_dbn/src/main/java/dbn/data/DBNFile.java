/*
 * Loads and saves deep belief networks through the inherited network file methods, casting loaded
 * networks back to DeepBeliefNetwork and saving to a fixed relative path when no name is given.
 */
package dbn.data;

import com.galnefen.jaRBM.IO.RBMNetFile;

import dbn.classifier.neural.DeepBeliefNetwork;

public class DBNFile extends RBMNetFile {
    
    private static final String DEFAULT_LOCATION = "DATA/mydbn.dbn";
    
    public static DeepBeliefNetwork GetFromFile(String filename)
    {
    	// A file holding another network type fails here with a ClassCastException.
    	return (DeepBeliefNetwork) RBMNetFile.GetFromFile(filename);
    }
    
    public static void SaveToFile(DeepBeliefNetwork someDBN)
    {
    	SaveToFile(someDBN, DEFAULT_LOCATION);
    }
    
    public static void SaveToFile(DeepBeliefNetwork someDBN, String anotherfilename)
    {
        RBMNetFile.SaveToFile(someDBN, anotherfilename);
    }


}
