package io.prisanor.mybatisplus.common.query;

/**
 * The code <b>Logic</b>
 */
public interface Logic {

	/**
	 * Keywords used as the logic() default on the query field annotations.
	 */
	String and = "AND";

	String or = "OR";

}
