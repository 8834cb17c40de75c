/*
 * Example start playing the host platform's part (not part of this module): opens the H2 database
 * of the setting permlog.db.url, loads the schema and the business types, runs the input SQL file,
 * then either delivers a diff message for the given log ids to PermLogDiffConsumer through the MQ
 * stand-in, or runs one scheduled task, and prints the rows the job wrote.
 *
 *   <input.sql> diff <logId>...        deliver the ids, print ack/discard, t_perm_log and the detail rows
 *   <input.sql> task <TaskClassName>   run PermLogArchiveTask, PermLogArchiveCleanTask or
 *                                      PermLogDiffFailMsgResendTask and print the log tables
 */
package kd.bos.example;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.rabbitmq.ExtMQPublishService;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.schedule.executor.AbstractTask;

public class PermLogExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !("diff".equals(args[1]) || "task".equals(args[1]))) {
            System.out.println("usage: <input.sql> diff <logId>... | <input.sql> task <TaskClassName>");
            return;
        }
        for (String script : new String[] {"classpath:/permlog-schema.sql", "classpath:/permlog-data.sql", new File(args[0]).getAbsolutePath()}) {
            try (Connection con = DB.getConnection(); PreparedStatement st = con.prepareStatement("RUNSCRIPT FROM ?")) {
                st.setString(1, script);
                st.execute();
            }
        }
        if ("diff".equals(args[1])) {
            List<BDLogInfo> infos = new ArrayList<>();
            List<Object> ids = new ArrayList<>();
            for (int i = 2; i < args.length; i++) {
                BDLogInfo info = new BDLogInfo();
                info.setLogType("perm_log");
                info.setLogRecordId(args[i]);
                infos.add(info);
                ids.add(Long.parseLong(args[i]));
            }
            boolean acked = ExtMQPublishService.getInstance().sendForResult(infos, "perm_log");
            System.out.println(acked ? "ack" : "discard");
            String in = " in (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ") order by fid";
            print("select fid, fbusi_type, fhas_gendiff, fgendiff_result from t_perm_log where fid" + in, true, ids);
            try (Connection con = DB.getConnection(); ResultSet rs = con.getMetaData().getTables(null, null, "T_PERM_LOG_%", null)) {
                List<String> tables = new ArrayList<>();
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME").toLowerCase());
                }
                for (String table : tables) {
                    if (!table.equals("t_perm_log_archive") && !table.equals("t_perm_log_diff_failmsg")) {
                        print("select * from " + table + " where fperm_logid" + in, false, ids);
                    }
                }
            }
        } else {
            AbstractTask task = (AbstractTask) Class.forName("kd.bos.permission.log.timetask." + args[2])
                .getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), new HashMap<>());
            print("select fid, fbusi_type, foper_time from t_perm_log order by fid", true, List.of());
            print("select fid, fbusi_type, foper_time, ffiling_time from t_perm_log_archive order by fid", true, List.of());
            print("select fid, fretrytimes, fnextretrytime from t_perm_log_diff_failmsg order by fid", true, List.of());
        }
    }

    /** Prints the query's table name line, then one line per row: column=value, ...; nothing for no rows unless always. */
    private static void print(String sql, boolean always, List<Object> params) throws Exception {
        try (Connection con = DB.getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                st.setObject(i + 1, params.get(i));
            }
            ResultSet rs = st.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            List<String> lines = new ArrayList<>();
            while (rs.next()) {
                StringBuilder line = new StringBuilder("  ");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    if (!md.getColumnLabel(i).equalsIgnoreCase("fcreate_time")) {
                        line.append(i > 1 ? ", " : "").append(md.getColumnLabel(i).toLowerCase()).append('=').append(rs.getString(i));
                    }
                }
                lines.add(line.toString());
            }
            if (always || !lines.isEmpty()) {
                System.out.println(sql.replaceAll(".* from (\\w+).*", "$1") + ":");
                lines.forEach(System.out::println);
            }
        }
    }
}
