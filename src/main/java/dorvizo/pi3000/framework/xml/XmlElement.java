/*
 * Carries one required element name, kept at runtime so the serializer can read it from classes
 * and fields by reflection.
 */
package dorvizo.pi3000.framework.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * XML 元素名。标注在类上时为该类对象的元素名（根元素或数组项元素）；
 * 标注在字段上时为该字段对应的子元素名。
 */
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface XmlElement {
	String name();
}
