/*
 * Bundles the client's filter and sort lists, which QueryGenerator turns into a page query
 * wrapper.
 */
package io.prisanor.mybatisplus.common;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页查询的过滤与排序
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Pageable {

    private List<Filter> filters;

    private List<Order> orders;
}
