/*
 * Runtime exception that carries an integer error code along with the message and cause. A code of
 * 0 means no code, and toString adds the code prefix only when the code is nonzero.
 */
package dorvizo.pi3000.framework.exception;

/**
 * 对运行时异常的加强
 *
 */
public class MWRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 3995518298075781789L;

    /**
     * 0 is both the default and the value toString treats as no code.
     */
    private int errorCode = 0;

    public MWRuntimeException(Throwable p_exception) {
        super(p_exception);
    }

    public MWRuntimeException(int p_errorCode) {
        this("", p_errorCode);
    }

    public MWRuntimeException(int p_errorCode, Throwable p_excpt) {
        this("", p_errorCode, p_excpt);
    }

    public MWRuntimeException(String p_excptMsg) {
        this(p_excptMsg, 0);
    }

    public MWRuntimeException(String p_excptMsg, Throwable p_excpt) {
        this(p_excptMsg, 0, p_excpt);
    }

    public MWRuntimeException(String p_excptMsg, int p_errorCode) {
        super(p_excptMsg);
        this.setErrorCode(p_errorCode);
    }

    public MWRuntimeException(String p_excptMsg, int p_errorCode, Throwable p_excpt) {
        super(p_excptMsg, p_excpt);
        this.setErrorCode(p_errorCode);
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int p_errorCode) {
        this.errorCode = p_errorCode;
    }

    /**
     * Appends the toString of each cause in the chain directly after the message, with no
     * separator, then adds the prefix when the code is nonzero; code 12 gives text starting
     * "MWError-12: ".
     */
    public String toString() {
        String msg = super.toString();

        Throwable th = this.getCause();
        while (th != null) {
            msg = msg + th.toString();
            th = th.getCause();
        }

        if (this.getErrorCode() == 0) {
            return msg;
        }

        return String.format("MWError-%1$s: %2$s", this.getErrorCode(), msg);
    }
}
