/*
 * Plain string key/value holder; Lombok generates accessors, equals, hashCode and both
 * constructors, and Gson reads and writes it as {"key":...,"value":...}.
 */
package io.prisanor.common.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 键值对
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KVPairs {
    private String key;
    private String value;
}
