/*
 * Unchecked exception that SocketClient throws when it cannot open a connection; it keeps the
 * underlying cause.
 */
package dorvizo.pi3000.framework.socket;

public class MWSocketException extends RuntimeException
{
	private static final long serialVersionUID = 2428147988582782897L;

	public MWSocketException(String p_message,Throwable p_cause)
	{
		super(p_message, p_cause);
	}
	public MWSocketException(String p_message)
	{
		super(p_message);
	}
}
