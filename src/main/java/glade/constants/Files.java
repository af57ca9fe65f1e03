/*
 * Holds the fixed query program, seed file names, timeout and training data directory, and bundles
 * them into one FileParameters value; GRAMMAR_PATH is kept outside that bundle.
 */
package glade.constants;

import glade.main.ProgramDataUtils;

public class Files {

	public static final String QUERY_PROG = "prog-query";
	public static final String FILENAME = "seed";
	public static final String AUX_FILENAME = "aux_seed";
	public static final long TIMEOUT = 400;
	public static final String EXAMPLE_TRAIN_PATH = "data/inputs-train";
	public static final String GRAMMAR_PATH = "data/grammars";
	
	public static final ProgramDataUtils.FileParameters FILE_PARAMETERS = new ProgramDataUtils.FileParameters(QUERY_PROG, FILENAME, AUX_FILENAME, TIMEOUT, EXAMPLE_TRAIN_PATH);
}
