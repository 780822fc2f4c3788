/*
 * Turns each row of a users query into an AuthUser from its username, ipaddress and key_value
 * columns, in that constructor order. A missing column raises SQLException.
 */
package com.welrozo.ppdrconference.helper;

import com.welrozo.ppdrconference.model.AuthUser;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class UserRowMapper implements RowMapper<AuthUser> {

    @Override
    public AuthUser mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        return new AuthUser(resultSet.getString("username"), resultSet.getString("ipaddress"),
                resultSet.getString("key_value"));
    }
}
