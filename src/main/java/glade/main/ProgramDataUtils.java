/*
 * Groups the file and timing settings of one run into a single immutable value; the constructor
 * sets every field once, and nothing here changes them afterwards.
 */
package glade.main;

public class ProgramDataUtils {
	/**
	 * The file settings that glade.constants.Files bundles.
	 */
	public static class FileParameters {
		public final String queryProg;
		public final String filename;
		public final String auxFilename;
		public final long timeout;
		public final String exampleTrainPath;

		public FileParameters(String queryProg, String filename, String auxFilename, long timeout, String exampleTrainPath) {
			this.queryProg = queryProg;
			this.filename = filename;
			this.auxFilename = auxFilename;
			this.timeout = timeout;
			this.exampleTrainPath = exampleTrainPath;
		}
	}
}
