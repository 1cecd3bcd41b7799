/*
 * Maps a list of KVPairs to a single string column by storing it as JSON text through GsonUtil,
 * and parses that text back when reading a result column by name or index or a callable-statement
 * out parameter. BaseTypeHandler only calls setNonNullParameter for non-null values.
 */
package io.prisanor.mybatisplus.typehandler;

import io.prisanor.common.domain.KVPairs;
import io.prisanor.common.utils.GsonUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

@Slf4j
public class JobDataTypeHandler extends BaseTypeHandler<List<KVPairs>> {

    @Override
    public void setNonNullParameter(PreparedStatement preparedStatement, int i, List<KVPairs> kvPairs, JdbcType jdbcType) throws SQLException {
        // The list is always bound with setString as JSON text, whatever jdbcType says.
        preparedStatement.setString(i, GsonUtil.toJson(kvPairs));
    }

    @Override
    public List<KVPairs> getNullableResult(ResultSet resultSet, String columnName) throws SQLException {
        return GsonUtil.fromJsonList(resultSet.getString(columnName));
    }

    @Override
    public List<KVPairs> getNullableResult(ResultSet resultSet, int i) throws SQLException {
        return GsonUtil.fromJsonList(resultSet.getString(i));
    }

    @Override
    public List<KVPairs> getNullableResult(CallableStatement callableStatement, int i) throws SQLException {
        return GsonUtil.fromJsonList(callableStatement.getString(i));
    }
}
