/*
 * Evaluates a BeanShell script with a set of named variables, borrowing an interpreter from the
 * shared pool for each call. Variables are bound before evaluation, then unbound and the
 * interpreter returned afterwards, even when evaluation fails.
 */
package dorvizo.pi3000.framework.script;

import bsh.EvalError;
import bsh.Interpreter;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import dorvizo.pi3000.framework.platform.Platform;

public class ScriptRunner {
	private List< String > varNames = new ArrayList< String >( );
	private List< Object > values = new ArrayList< Object >();

	public ScriptRunner() {
		// Every runner starts with $SYSDATE bound to the construction time as a java.sql.Date.
		this.setVariable( "$SYSDATE" , new Date( System.currentTimeMillis( ) ) );
	}

	public void setVariable( String p_varName , Object p_varValue ) {
		// Names and values are kept in parallel lists; a repeated name is set twice in order, so
		// the last value wins.
		this.varNames.add( p_varName );
		this.values.add( p_varValue );
	}

	public Object eval( String p_script ) {
		Interpreter interpreter = null;
		Object value;
		try {
			try {
				// If no interpreter is free this throws before anything is bound, and the finally
				// block then has nothing to release.
				interpreter = InterpreterManager.getInstance().getInterpreter( );
				
				for ( int i = 0 ; i < this.varNames.size() ; i++ ) {
					interpreter.set( this.varNames.get( i ) , this.values.get( i ) );
				}
				value = interpreter.eval( p_script );
			} catch ( EvalError e ) {
				throw new ScriptException( String.format( "脚本解释执行时发生异常--%1$s。相关脚本内容为[%2$s]。" , e.toString() , p_script ) );
			}
		} finally {
			// Unbinding runs before release so the next borrower does not see these variables.
			try{
				if ( interpreter != null ) {
					for ( int i = 0 ; i < this.varNames.size() ; i++ ) {
						interpreter.unset( this.varNames.get( i ) );
					}
				}
			}catch(EvalError e){
				Platform.getPlatform().getLogger().error( "释放变量出错!" + e.toString( ) );
			}finally{
				// Release happens even when unbinding failed, so the pool does not lose the
				// interpreter.
				if ( interpreter != null ) {
					InterpreterManager.getInstance().releaseInterpreter( interpreter );
				}
			}
		}
		return value;
	}
}
