/*
 * Packs a cursor's sort value and row id into one URL-safe Base64 string and unpacks it again.
 * Date and LocalDateTime sort values are stored as epoch milliseconds, with LocalDateTime read in
 * the system default zone.
 */
package io.prisanor.mybatisplus.cursor;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * 游标编解码工具
 */
public class CursorCodec {

    private static final String SEPARATOR = "::";

    /**
     * 编码：Sort值 + ID -> Base64字符串
     */
    public static String encode(CursorDTO dto) {
        // Without both parts there is no cursor, so null means no next page.
        if (dto == null || dto.getSortValue() == null || dto.getId() == null) {
            return null;
        }

        Object sortValue = dto.getSortValue();
        if (sortValue instanceof LocalDateTime) {
            // 统一转换为毫秒时间戳
            sortValue = ((LocalDateTime) sortValue).atZone(
                    ZoneId.systemDefault()).toInstant().toEpochMilli();
        } else if (sortValue instanceof Date) {
            // 统一转换为毫秒时间戳
            sortValue = ((Date) sortValue).getTime();
        }
        // For example, sort value 1700000000000 and id "42" become "1700000000000::42" before
        // Base64.
        String rawCursor = sortValue + SEPARATOR + dto.getId();
        return Base64.getUrlEncoder().encodeToString(rawCursor.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 解码：Base64字符串 -> CursorDTO
     */
    public static CursorDTO decode(String cursorStr) {
        if (!StringUtils.hasText(cursorStr)) {
            return null;
        }
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(cursorStr);
            String raw = new String(bytes, StandardCharsets.UTF_8);
            // Decoding yields strings, not the original types; any value with an extra separator,
            // bad Base64 or other failure returns null.
            String[] parts = raw.split(Pattern.quote(SEPARATOR));
            if (parts.length != 2) {
                return null;
            }
            return new CursorDTO(parts[0], parts[1]);
        } catch (Exception e) {
            return null;
        }
    }
}
