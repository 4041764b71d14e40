/*
 * A runtime exception that carries an integer error code, drawn from the public constants for
 * type, lookup, tag, server and client failures, and optionally a stack trace supplied as text.
 * getMessage and getStackTraceString prefer the values given to the three-string constructor and
 * otherwise fall back to the inherited message and this exception's own printed trace.
 */
package dorvizo.pi3000.framework.xmlrpc;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class XmlRpcException extends RuntimeException
{
    private static final long serialVersionUID = -4676842601540418997L;

    /**
     * Constructors without a code leave this at 0, which matches none of the named constants.
     */
    private int code = 0;
    private String stackTraceString = "";
    private String message = "";

    public static final int TypeError = 1;
    public static final int MethodNotFound = 2;
    public static final int AliasNotFound = 3;
    public static final int UnknownTag = 4;

    public static final int ServerRunTimeException = 10;

    public static final int ClientInvokeException = 20;

    public XmlRpcException(String p_excptMsg)
    {
        super(p_excptMsg);
    }

    public XmlRpcException(String p_excptMsg, Throwable p_excpt)
    {
        super(p_excptMsg, p_excpt);
    }

    public XmlRpcException(int p_code, String p_excptMsg)
    {
        super(p_excptMsg);
        this.code = p_code;
    }

    public XmlRpcException(int p_code, String p_excptMsg, Throwable p_excpt)
    {
        super(p_excptMsg, p_excpt);
        this.code = p_code;
    }

    /**
     * This constructor sets no superclass message or cause, so the message and trace come only
     * from the given strings through the overridden getters.
     */
    public XmlRpcException(int p_code, String p_excptMsg, String p_stackTrace)
    {
        this.code = p_code;
        this.message = p_excptMsg;
        this.stackTraceString = p_stackTrace;
    }

    public int getCode()
    {
        return this.code;
    }

    public String getStackTraceString()
    {
        // A null or empty stored trace falls back to printing this exception's own stack trace
        // into a string. Closing a StringWriter has no effect, which is why its IOException is
        // ignored.
        if (this.stackTraceString == null || this.stackTraceString.equals(""))
        {
            String traceString = "";
            StringWriter stringWriter = new StringWriter();
            try
            {
                PrintWriter printWriter = new PrintWriter(stringWriter);
                this.printStackTrace(printWriter);
                printWriter.flush();
                traceString = stringWriter.toString();
            }
            finally
            {
                try
                {
                    stringWriter.close();
                }
                catch (IOException e)
                {
                }
            }
            return traceString;
        }
        else
        {
            return stackTraceString;
        }
    }

    @Override
    public String getMessage()
    {
        // The local message is empty unless it was set by the three-argument constructor with a
        // stack trace, so all other constructors fall back to the superclass message, as does a
        // null message passed to that constructor.
        if (this.message == null || this.message.equals(""))
        {
            return super.getMessage();
        }
        else
        {
            return this.message;
        }
    }

}
