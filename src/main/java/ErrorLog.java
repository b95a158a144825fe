final class ErrorLog {
	
	/**
	 * Records a failure with the place it happened, as the engine reports its other errors: one
	 * line on System.out that starts with "ERROR".
	 */
	static void log( Exception e, String where ) {
		System.out.println("ERROR: " + where + ": " + e);
	}
	
}
