package mobi.calrono.app.httphelpers;

/**
 * A generic error codes map for these background tasks
 *
 */
public enum BACKGROUNDERROR {

	CONNECTION_TIMEOUT("Connection timeout"), 

	UNKNOWN_HOST("Internet not avaliable"), 
	
	SOCKET_TIMEOUT("Timeout"), 
	
	UNKNOWN_ERROR("Unknown error");

	/**
	 * Readable text for each code, set once by the constructor.
	 */
	String msg;

	private BACKGROUNDERROR(String msg) {
		this.msg = msg;
	}

}
