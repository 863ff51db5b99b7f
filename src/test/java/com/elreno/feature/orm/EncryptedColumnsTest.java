/*
 * Runs MyBatis mappers through two interceptors against a MySQL-protocol database and asserts that
 * the column registered in t_encry_table is stored as AES cipher text yet read back as plain text,
 * for beans, maps, foreach lists and paged queries. setUp creates the table and registers
 * encry_person.phone before building the interceptors, which read the database when initialised.
 * The stored helper reads the raw column over JDBC to see what was written.
 */
package com.elreno.feature.orm;

import static org.junit.jupiter.api.Assertions.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.elreno.feature.orm.mybatis.*;
import com.elreno.feature.orm.mybatis.enchance.AesUtils;
import com.elreno.feature.orm.mybatis.enchance.EnhanceColumn;
import com.elreno.feature.orm.mybatis.enchance.Sm4Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.*;

import org.apache.ibatis.annotations.*;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.commons.io.IOUtils;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.*;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.*;

/** Column encryption and pagination through MyBatis on the machine's MariaDB (test.mysql.url). */
class EncryptedColumnsTest {

    /**
     * Overridden with -Dtest.mysql.url; the default expects a database named test reachable as
     * root with an empty password.
     */
    static final String URL = System.getProperty("test.mysql.url", "jdbc:mysql://127.0.0.1:3306/test");
    static final UnpooledDataSource DS = new UnpooledDataSource("com.mysql.cj.jdbc.Driver", URL, "root", "");
    /**
     * Built once in setUp and shared by all tests; each test empties encry_person itself.
     */
    static SqlSessionFactory factory;

    /**
     * Public fields and a public no-argument constructor let MyBatis create and fill rows without
     * getters or setters.
     */
    public static class Person {
        public Integer id;
        public String name;
        public String phone;

        public Person() {
        }

        Person(int id, String phone) {
            this.id = id;
            // The derived name lets a test check that an unregistered column passes through
            // untouched, e.g. 'n1' for id 1.
            this.name = "n" + id;
            this.phone = phone;
        }
    }

    public interface PersonMapper {
        @Insert("insert into encry_person(id,name,phone) values(#{id},#{name},#{phone})")
        int insert(Person p);

        @Insert("<script>insert into encry_person(id,name,phone) values <foreach collection='list' item='item' separator=','>(#{item.id},#{item.name},#{item.phone})</foreach></script>")
        int insertAll(List<Person> ps);

        /**
         * The foreach index becomes the id, so the second phone is stored under id 1; the items
         * are bare Strings, not beans.
         */
        @Insert("<script>insert into encry_person(id,phone) values <foreach collection='list' item='item' index='i' separator=','>(#{i},#{item})</foreach></script>")
        int insertPhones(List<String> phones);

        @Update("update encry_person set phone=#{phone} where id=#{id}")
        int update(Person p);

        @Select("select id,name,phone from encry_person where phone=#{phone} order by id")
        List<Person> byPhone(Person p);

        @Select("select id,phone from encry_person where id=#{id}")
        @Results({@Result(column = "id", property = "id"), @Result(column = "phone", property = "phone")})
        Person byId(int id);

        @Select("select * from encry_person where id=#{id}")
        List<Map<String, Object>> all(int id);

        @Select("select id,name,phone from encry_person where phone=#{phone} order by id")
        List<Person> page(String phone, RowBounds page);
    }

    @BeforeAll
    static void setUp() throws Exception {
        // The script from /sql/t_encry_table.sql runs first; replace into keeps a single
        // registration row across reruns.
        sql(IOUtils.resourceToString("/sql/t_encry_table.sql", UTF_8), "drop table if exists encry_person",
                "create table encry_person(id int primary key, name varchar(32), phone varchar(128))",
                "replace into t_encry_table values('encry_person','phone',1)");
        StatementInterceptor statements = new StatementInterceptor();
        statements.setDataSource(DS);
        // afterPropertiesSet queries the data source (it throws SQLException for a missing
        // database in the startup test), so it must follow setDataSource and the registration
        // insert.
        statements.afterPropertiesSet();
        Configuration cfg = new Configuration(new Environment("test", new JdbcTransactionFactory(), DS));
        cfg.addInterceptor(statements);
        cfg.addInterceptor(new ResultSetHandlerInterceptor());
        cfg.addMapper(PersonMapper.class);
        factory = new SqlSessionFactoryBuilder().build(cfg);
    }

    @AfterAll
    static void tearDown() throws Exception {
        sql("delete from t_encry_table where t_name='encry_person'", "drop table if exists encry_person");
    }

    static void sql(String... statements) throws Exception {
        try (Connection c = DS.getConnection(); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /**
     * Reads the column over plain JDBC, bypassing the interceptors, so it returns exactly what is
     * stored.
     */
    static String stored(int id) throws Exception {
        try (Connection c = DS.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select phone from encry_person where id=" + id)) {
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * The tests rely on encryption with the same key and input giving the same text every time,
     * both for these comparisons and for where phone=? to match.
     */
    static String cipher(String plain) {
        return AesUtils.encrypt(plain, AesUtils.getPrivateKey(null));
    }

    @Test
    void encryptsOnWriteAndDecryptsOnRead() throws Exception {
        sql("delete from encry_person");
        // Auto-commit lets stored, on its own connection, see each write at once.
        try (SqlSession session = factory.openSession(true)) {
            PersonMapper mapper = session.getMapper(PersonMapper.class);
            Person one = new Person(1, "13800000001");
            mapper.insert(one);
            // Encrypting for the insert must leave the caller's object plain.
            assertEquals("13800000001", one.phone);
            mapper.insertAll(Arrays.asList(new Person(2, "13800000002"), new Person(3, "13800000002")));
            assertEquals(cipher("13800000001"), stored(1));
            assertEquals(cipher("13800000002"), stored(3));

            mapper.update(new Person(1, "13900000009"));
            assertEquals(cipher("13900000009"), stored(1));

            // The plain phone in the condition is matched against the stored cipher text; ids 2
            // and 3 share it, and order by id puts id 3 at index 1.
            List<Person> found = mapper.byPhone(new Person(0, "13800000002"));
            assertEquals(2, found.size());
            assertEquals("13800000002", found.get(1).phone);
            assertEquals("13900000009", mapper.byId(1).phone);
            Map<String, Object> row = mapper.all(1).get(0);
            assertEquals("13900000009", row.get("phone"));
            assertEquals("n1", row.get("name"));

            // foreach over plain values
            sql("delete from encry_person");
            List<String> phones = Arrays.asList("13700000000", "13700000001");
            mapper.insertPhones(phones);
            assertEquals(cipher("13700000001"), stored(1));
            assertEquals(Arrays.asList("13700000000", "13700000001"), phones);
        }
    }

    @Test
    void pagesWithTheDialectAndCountsWithAnEncryptedCondition() throws Exception {
        sql("delete from encry_person");
        try (SqlSession session = factory.openSession(true)) {
            PersonMapper mapper = session.getMapper(PersonMapper.class);
            mapper.insertAll(Arrays.asList(new Person(1, "137"), new Person(2, "137"), new Person(3, "137"),
                    new Person(4, "136")));
            Page<Person> page = new Page<>(1, 1);
            List<Person> rows = mapper.page("137", page);
            // Worked case: three rows have 137 and one has 136, so a count of 3 shows the count
            // query also matched the encrypted condition; Page(1, 1) is expected to return one
            // row, id 2, the second match.
            assertEquals(3, page.getTotalCount());
            assertEquals(1, rows.size());
            assertEquals(2, rows.get(0).id);
            assertEquals("137", rows.get(0).phone);
            // the interceptor casts any other RowBounds to Page
            assertThrows(ClassCastException.class, () -> {
                try {
                    mapper.page("137", new RowBounds(0, 1));
                } catch (RuntimeException e) {
                    // MyBatis wraps the interceptor's exception, so the cause is rethrown for
                    // assertThrows.
                    throw e.getCause();
                }
            });
        }
    }

    @Test
    void startupReadsTheTableAndFailsWithoutIt() throws Exception {
        DataEncryInit init = new DataEncryInit();
        init.setDatasource(DS);
        init.init();
        UnpooledDataSource noDb = new UnpooledDataSource("com.mysql.cj.jdbc.Driver", URL + "_none", "root", "");
        init.setDatasource(noDb);
        assertThrows(java.sql.SQLException.class, init::init);
        StatementInterceptor statements = new StatementInterceptor();
        statements.setDataSource(noDb);
        assertThrows(java.sql.SQLException.class, statements::afterPropertiesSet);
    }

    @Test
    void aesAndSm4Keys() throws Exception {
        String key = AesUtils.getPrivateKey(null);
        String c = AesUtils.encrypt("13800000001", key);
        // Cipher text carries a '0X01,' prefix; text without it is returned as is, and a prefixed
        // value that does not decrypt throws.
        assertTrue(c.startsWith("0X01,"));
        assertEquals("13800000001", AesUtils.decrypt(c, key));
        assertEquals("13800000001", AesUtils.decrypt("13800000001", key));
        assertThrows(RuntimeException.class, () -> AesUtils.decrypt("0X01,AAAA", key));

        byte[] k = Sm4Util.generateKey("seed");
        assertEquals(16, k.length);
        // Keys are 16 bytes and depend only on the seed: same seed, same key; another seed or no
        // seed, a different one.
        assertArrayEquals(k, Sm4Util.generateKey("seed"));
        assertFalse(Arrays.equals(k, Sm4Util.generateKey("other")));
        assertFalse(Arrays.equals(Sm4Util.generateKey(), Sm4Util.generateKey()));

        // The system property overrides the key when null is passed; it is cleared in finally so
        // cipher() in other tests keeps the default key.
        System.setProperty("elreno.encry.key", "k2");
        try {
            assertEquals("k2", AesUtils.getPrivateKey(null));
        } finally {
            System.clearProperty("elreno.encry.key");
        }
        EnhanceColumn column = new EnhanceColumn();
        assertTrue(column.isEmptyValue());
        column.setValue("?");
        assertFalse(column.isEmptyValue());
    }
}
