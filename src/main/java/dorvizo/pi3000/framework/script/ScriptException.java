/*
 * Unchecked exception for script evaluation failures, built from a message, a cause, or both.
 */
package dorvizo.pi3000.framework.script;

import dorvizo.pi3000.framework.exception.MWRuntimeException;

public class ScriptException extends MWRuntimeException {

	public ScriptException( Throwable p_exception ) {
		super( p_exception );
	}
	public ScriptException( String p_excptMsg ) { super( p_excptMsg ); }
	public ScriptException( String p_excptMsg , Throwable p_excpt ) { super( p_excptMsg , p_excpt ); }
}
