/*
 * Stand-in for the reflection library's annotation of the same name (the library is not served by
 * any registry this build reaches); see BlackReflection.
 */
package top.drararen.blackreflection.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BStaticMethod {
}
