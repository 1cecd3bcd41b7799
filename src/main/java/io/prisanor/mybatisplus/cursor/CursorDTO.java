/*
 * Pairs a cursor's sort value with its row id; after decoding, both are strings.
 */
package io.prisanor.mybatisplus.cursor;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 游标传输对象
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CursorDTO {
    private Object sortValue;
    private String id;
}
