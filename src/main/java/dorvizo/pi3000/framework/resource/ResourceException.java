/*
 * Unchecked exception raised when a resource file cannot be loaded or an SQL entry is missing.
 */
package dorvizo.pi3000.framework.resource;

import dorvizo.pi3000.framework.exception.MWRuntimeException;

public class ResourceException extends MWRuntimeException {
	private static final long serialVersionUID = -2811144836578438255L;

	public ResourceException( String p_excptMsg ) {
		super( p_excptMsg );
	}
}
