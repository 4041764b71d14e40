/*
 * Runtime marker for entity classes; only types that carry it get their deletions recorded in the
 * delete log table.
 */
package dorvizo.pi3000.framework.dalc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface LogModelDelete
{
}
