/*
 * Unchecked exception with no message, cause or error code; only its type carries meaning.
 */
package dorvizo.pi3000.framework.exception;

public class XmlRpcSecurityException extends RuntimeException {

    private static final long serialVersionUID = 4793899648206508638L;

    public XmlRpcSecurityException() {
        super();
    }
}
