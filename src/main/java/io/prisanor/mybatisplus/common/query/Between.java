package io.prisanor.mybatisplus.common.query;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The table field annotation <b>Between</b>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Between {
	/**
	 * Logic, default is: AND, OR optional.
	 */
	String logic() default Logic.and;

}
