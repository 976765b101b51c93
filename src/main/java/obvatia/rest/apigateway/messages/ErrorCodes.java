/*
 * Holds shared response-code string constants; the private constructor prevents instances.
 */
package obvatia.rest.apigateway.messages;

public class ErrorCodes {
	public static final String OK = "OK"; 
	
	private ErrorCodes() {}
}
