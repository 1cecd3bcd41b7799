package io.prisanor.mybatisplus.common.query;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The class <b>RangeBean</b>
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RangeBean<T> {

	/**
	 * start value
	 */
	private T start;

	/**
	 * end value
	 */
	private T end;
}
