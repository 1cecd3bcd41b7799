package io.prisanor.mybatisplus.common.query;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The table field annotation <b>IN</b>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface IN {
	/**
	 * Corresponding relationship between fields and properties.
	 */
	String value() default "";

	/**
	 * Logic, default is: AND, OR optional.
	 */
	String logic() default Logic.and;

}
