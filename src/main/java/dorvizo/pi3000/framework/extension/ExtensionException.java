/*
 * MWRuntimeException for failures while resolving or building extensions; both constructors leave
 * the error code at 0.
 */
package dorvizo.pi3000.framework.extension;

import dorvizo.pi3000.framework.exception.MWRuntimeException;

public class ExtensionException extends MWRuntimeException {

    private static final long serialVersionUID = -7372659944246211872L;

    /**
     * Only builds the exception and does not throw it; p_class must be non-null because its name
     * goes into the message.
     */
    public static ExtensionException invalidExtensionImpl(String p_path, Class p_class) {
        return new ExtensionException(String.format("扩展路径[%1$s]的扩展实现对象不是期望的类型[%2$s]。", p_path, p_class.getName()));
    }

    public ExtensionException(String p_excptMsg) {
        super(p_excptMsg);
    }

    public ExtensionException(String p_excptMsg, Throwable p_excpt) {
        super(p_excptMsg, 0, p_excpt);
    }
}
