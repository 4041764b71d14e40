/*
 * Contract for objects that produce their own JSON text form.
 */
package dorvizo.pi3000.framework.json;

public interface JSONString {

    public String toJSONString();

}
