/*
 * A checked exception for pipe failures; its protected constructors limit creation to this package
 * and subclasses.
 */
package zero.messaging.broker.bridge;

public class PipeException extends Exception {
	
	private static final long serialVersionUID = -2449443735418042567L;

	protected PipeException(String message) {
		super(message);
	}
	
	protected PipeException(String message, Throwable cause) {
		super(message, cause);
	}
}
