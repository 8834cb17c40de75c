package kd.bos.permission.log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.rabbitmq.ExtMQPublishService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** A fresh H2 database with the schema and business types for each test, and what the tests read from it. */
public final class PermLogTestDb {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private PermLogTestDb() {
    }

    /** Opens a new in-memory database, loads schema and business types, then runs the given statements. */
    public static void reset(String... statements) throws Exception {
        System.setProperty(DB.URL_PROPERTY, "jdbc:h2:mem:permlogtest" + COUNT.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        try (Connection con = DB.getConnection(); Statement st = con.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/permlog-schema.sql'");
            st.execute("RUNSCRIPT FROM 'classpath:/permlog-data.sql'");
            for (String sql : statements) {
                st.execute(sql);
            }
        }
    }

    /** The rows of the query, each as its values joined by "|". */
    public static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection con = DB.getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /** Delivers a permission-log message for the ids through the MQ stand-in; true when acknowledged. */
    public static boolean deliver(String... logIds) {
        List<BDLogInfo> infos = new ArrayList<>();
        for (String id : logIds) {
            BDLogInfo info = new BDLogInfo();
            info.setLogType("perm_log");
            info.setLogRecordId(id);
            infos.add(info);
        }
        return ExtMQPublishService.getInstance().sendForResult(infos, "perm_log");
    }

    /** Inserts a log row of the busitype waiting for its diff, with a stored diff or before/after images. */
    public static void logRow(long id, String busiType, String diff, String pre, String after) {
        DB.execute(DBRoute.log, "INSERT INTO t_perm_log (fid, fbusi_type, foper_time, fhas_gendiff, fdiff_content, fpre_data, fafter_data)"
            + " VALUES (?, ?, CURRENT_TIMESTAMP, '0', ?, ?, ?)", new Object[] {id, busiType, diff, pre, after});
    }

    /** The stored form of a compressed diff: gzip, then Base64. */
    public static String compress(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
