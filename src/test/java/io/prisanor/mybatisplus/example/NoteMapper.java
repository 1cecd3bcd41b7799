/*
 * Plain BaseMapper for Note, with no custom queries and no cursor paging.
 */
package io.prisanor.mybatisplus.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface NoteMapper extends BaseMapper<Note> {
}
