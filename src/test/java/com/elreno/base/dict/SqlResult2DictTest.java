/*
 * Checks that SqlResult2Dict turns a MySQL result set into DictRecords keyed by the primary-key
 * column. It checks row order, content, attributes, and filtering with a {COLUMN} expression. The
 * database URL comes from the system property test.mysql.url, and the test creates and drops its
 * own table.
 */
package com.elreno.base.dict;

import static org.junit.jupiter.api.Assertions.*;

import com.elreno.base.dict.config.DictConfig;
import com.elreno.base.dict.config.EntityConfig;
import com.elreno.base.dict.config.PropConfig;
import com.elreno.base.dict.util.SqlResult2Dict;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlResult2DictTest {

    private static final String QUERY = "select AREA_ID, AREA_NAME, STATUS from dict_area order by SORT_NO";

    @Test
    void convertKeepsRowOrderAndFilters() throws Exception {
        String url = System.getProperty("test.mysql.url");
        // Adds the permitMysqlScheme option with "&" when the URL already has a query string,
        // otherwise with "?".
        try (Connection c = DriverManager.getConnection(url + (url.contains("?") ? "&" : "?") + "permitMysqlScheme", "root", "");
             Statement st = c.createStatement()) {
            st.execute("drop table if exists dict_area");
            st.execute("create table dict_area (AREA_ID varchar(8), AREA_NAME varchar(32), STATUS char(1), SORT_NO int)");
            // Inserted so that SORT_NO order (20, 30, 10) differs from ID order, which shows the
            // map follows row order rather than sorting keys.
            st.execute("insert into dict_area values ('20','Shanghai','1',1), ('30','Xian','0',2), ('10','Beijing','1',3)");

            DictConfig dict = new DictConfig();
            dict.setCommonPK("AREA_ID");
            dict.setCommonCnt("AREA_NAME");
            EntityConfig ent = new EntityConfig();
            ent.setEntityname("area");
            ent.setPkname("AREA_ID");
            ent.setDescname("AREA_NAME");

            // With a null filter every row is kept; the ID comes from pkname, the content from
            // descname, and all columns, STATUS included, become attributes.
            Map all = SqlResult2Dict.convert(ent, st.executeQuery(QUERY), dict, null);
            assertEquals(Arrays.asList("20", "30", "10"), new ArrayList<>(all.keySet()));
            DictRecord xian = (DictRecord) all.get("30");
            assertEquals("Xian", xian.getDictContent());
            assertEquals("30", xian.getDictID());
            assertEquals("0", xian.getAttribute("STATUS"));

            // Once props are declared, only those columns become attributes, so Beijing below has
            // exactly two.
            ent.addProps(new PropConfig("AREA_ID"));
            ent.addProps(new PropConfig("AREA_NAME"));
            // Rows are kept only where the expression, with {STATUS} replaced by the row's value,
            // holds, so Xian with status "0" is dropped.
            Map active = SqlResult2Dict.convert(ent, st.executeQuery(QUERY), dict, "{STATUS}.equals(\"1\")");
            assertEquals(Arrays.asList("20", "10"), new ArrayList<>(active.keySet()));
            DictRecord bj = (DictRecord) active.get("10");
            assertEquals("Beijing", bj.getDictContent());
            assertEquals("10", bj.getDictID());
            assertEquals(2, bj.getAttributes().size());

            // A filter naming a column the query lacks matches no row and yields an empty map
            // rather than an error.
            assertTrue(SqlResult2Dict.convert(ent, st.executeQuery(QUERY), dict, "{NO_SUCH}.equals(\"1\")").isEmpty());
            st.execute("drop table dict_area");
        }
    }
}
