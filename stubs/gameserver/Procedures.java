/*
 * Stand-in for the game's SQL Server: its stored procedures and functions, written from how the app calls
 * them and what it does with their results. Driver registers every public
 * static method here with H2 (CREATE ALIAS dbo.<name>). H2 passes the session's Connection first; it also
 * calls a method that returns rows while it prepares the statement, with a "jdbc:columnlist:" connection
 * that only wants the columns, so rows are changed only on a real call (see real()).
 */
package gameserver;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public class Procedures {

    /** Columns of the self-test procedures: no NULLs, Picture and author are '' when missing. */
    private static final String PRACTICE = "select top 50 v.vopros, v.otvet1, v.otvet2, v.otvet3, v.otvet4, v.otrue,"
            + " isnull(isnull(v.Picture, p.picture), '') as Picture, r.name as razdelName, isnull(v.complaint, '') as complaint, v.id"
            + " from vopros_otvet v left outer join pictures p on v.pict_code=p.id inner join razdels r on r.id=v.Razdel ";
    private static final String RECENT = "dateadd(hour, -24, getdate())";

    // ---------------------------------------------------------------- register / login, main screen

    /** MainGrid full refresh: the 10 players with the most points. */
    public static ResultSet top10(Connection c) throws SQLException {
        return query(c, "select top 10 row_number() over (order by rating desc, id) as num, foto, user_name, rating"
                + " from users order by rating desc, id");
    }

    /** As top10, for the points earned in the current month. */
    public static ResultSet top10month(Connection c) throws SQLException {
        return query(c, "select top 10 row_number() over (order by sum(l.points) desc, u.id) as num, u.foto, u.user_name,"
                + " sum(l.points) as rating from points_log l inner join users u on u.id=l.me"
                + " where l.[date] >= DATE_TRUNC('MONTH', getdate()) group by u.id, u.foto, u.user_name order by rating desc, u.id");
    }

    /** Place of the user in the points ranking, 1 = best. */
    public static int f_getReiting(Connection c, Integer id) throws SQLException {
        return scalar(c, "select 1 + count(*) from users where rating > (select rating from users where id=?)", id);
    }

    /** Points: round points (p_BallsStat_new) plus 15 per win (p_statGames_new). */
    public static int f_getOchkov(Connection c, Integer id) throws SQLException {
        return scalar(c, "select isnull(max(rating), 0) from users where id=?", id);
    }

    /** Accepted questions written by the user (the ones p_get50myvopr lists). */
    public static int f_getCountVopr(Connection c, Integer id) throws SQLException {
        return scalar(c, "select count(*) from vopros_otvet where user_id=?", id);
    }

    public static int f_getSuperGame(Connection c, Integer id) throws SQLException {
        return scalar(c, "select isnull(max(supergames), 0) from users where id=?", id);
    }

    /** 1 if the user was seen in the last 150 seconds (the chat's "в сети" limit). */
    public static int IsOnlain(Connection c, Integer id) throws SQLException {
        return scalar(c, "select count(*) from users where id=? and id>0 and last_date > dateadd(second, -150, getdate())", id);
    }

    /** Game result: victory/allgames of the player and of the friend row, 15 points per win. */
    public static void p_statGames_new(Connection c, Integer me, Integer result, Integer opponent) throws SQLException {
        int win = result != null && result == 1 ? 1 : 0;
        update(c, "update users set victory=victory+?, allgames=allgames+1, rating=rating+? where id=?", win, 15 * win, me);
        update(c, "update friends set victory=victory+?, allgames=allgames+1 where me=? and friend=?", win, me, opponent);
        addPoints(c, me, 15 * win);
    }

    /** Round points per section, as the app's local_BallsStat keeps them: 8 possible points a round. */
    public static void p_BallsStat_new(Connection c, Integer me, Integer razdel1, Integer balls1, Integer razdel2, Integer balls2) throws SQLException {
        sectionPoints(c, me, razdel1, balls1);
        sectionPoints(c, me, razdel2, balls2);
    }

    public static void insertFriend(Connection c, Integer me, Integer friend) throws SQLException {
        if (scalar(c, "select count(*) from friends where me=? and friend=?", me, friend) == 0) {
            update(c, "insert into friends(me, friend, victory, allgames, [date]) values(?, ?, 0, 0, getdate())", me, friend);
        }
    }

    public static void deleteFriend(Connection c, Integer me, Integer friend) throws SQLException {
        update(c, "delete from friends where me=? and friend=?", me, friend);
    }

    /** My waiting random games (keys ",k1,k2"): the player who took each one, for those somebody took. */
    public static ResultSet t_detectSluchSopernik(Connection c, Integer me, String keys, String known) throws SQLException {
        String sql = "select o.num, u.id, u.user_name, u.foto, u.status, isnull(o.nachalo_time, getdate()) as [time], u.supergames"
                + " from obmen o inner join users u on u.id = case when o.[user]=? then o.user_to else o.[user] end where o.num=?";
        SimpleResultSet out = append(null, c, sql, me, -1);
        for (int key : ints(keys)) {
            append(out, c, sql, me, key);
        }
        return out;
    }

    /**
     * Games past 24 hours: [1] the keys whose opponent really did not move, [2] the keys not to touch
     * (a move from the opponent waits, or the server saw the game in the last 24 hours), '0' if none.
     */
    public static ResultSet getTableOutOfTime(Connection c, Integer me, String keys) throws SQLException {
        StringBuilder gone = new StringBuilder();
        StringBuilder keep = new StringBuilder();
        for (int key : ints(keys)) {
            boolean alive = scalar(c, "select count(*) from obmen where num=? and (nachalo_time > " + RECENT
                    + " or ([user]<>? and [read] is null))", key, me) > 0;
            StringBuilder list = alive ? keep : gone;
            list.append(list.length() > 0 ? "," : "").append(key);
        }
        SimpleResultSet out = new SimpleResultSet();
        out.addColumn("1", Types.VARCHAR, 1000, 0);
        out.addColumn("2", Types.VARCHAR, 1000, 0);
        out.addRow(gone.toString(), keep.length() > 0 ? keep.toString() : "0");
        return out;
    }

    /** Open random games older than 24 hours: keeps those somebody took. */
    public static ResultSet getVisyakOutOfTime(Connection c, String keys) throws SQLException {
        StringBuilder keep = new StringBuilder();
        for (int key : ints(keys)) {
            if (scalar(c, "select count(*) from obmen where num=? and user_to is not null", key) > 0) {
                keep.append(keep.length() > 0 ? "," : "").append(key);
            }
        }
        SimpleResultSet out = new SimpleResultSet();
        out.addColumn("keep", Types.VARCHAR, 1000, 0);
        out.addRow(keep.length() > 0 ? keep.toString() : "0");
        return out;
    }

    /** Pending invitations to me, one a person; they are used up. */
    public static ResultSet p_getInviteDates(Connection c, Integer me, String known) throws SQLException {
        int last = scalar(c, "select isnull(max(id), 0) from invite_game where user_to=?", me);
        ResultSet rs = query(c, "select u.id, u.user_name, u.status, u.foto from users u where u.id in"
                + " (select [user] from invite_game where user_to=? and id<=?) order by u.id", me, last);
        if (real(c)) {
            update(c, "delete from invite_game where user_to=? and id<=?", me, last);
        }
        return rs;
    }

    /** Chat poll of the main screen: new private messages (oldest first), then one summary row a sender. */
    public static ResultSet p_getMsgMainGrid(Connection c, Integer me, String known) throws SQLException {
        int last = scalar(c, "select isnull(max(id), 0) from chat where [to]=? and isRead is null", me);
        SimpleResultSet out = append(null, c, "select [from], msg, 0 as id, 0 as foto, '' as user_name, '' as status, 0 as cnt"
                + " from chat where [to]=? and isRead is null and id<=? order by id", me, last);
        append(out, c, "select -1, '', u.id, u.foto, u.user_name, u.status, count(*) from chat m inner join users u on u.id=m.[from]"
                + " where m.[to]=? and m.isRead is null and m.id<=? group by u.id, u.foto, u.user_name, u.status", me, last);
        if (real(c)) {
            update(c, "update chat set isRead=1 where [to]=? and isRead is null and id<=?", me, last);
        }
        return out;
    }

    /** Private chat: his messages not yet delivered; then all his rows to me go, which his phone reads as "read". */
    public static ResultSet p_getMsgChatClass(Connection c, Integer me, Integer he) throws SQLException {
        int last = scalar(c, "select isnull(max(id), 0) from chat where [from]=? and [to]=?", he, me);
        ResultSet rs = query(c, "select msg from chat where [from]=? and [to]=? and isRead is null and id<=? order by id", he, me, last);
        if (real(c)) {
            update(c, "delete from chat where [from]=? and [to]=? and id<=?", he, me, last);
        }
        return rs;
    }

    /** General chat: the messages of others since my last look. */
    public static ResultSet p_getMsgChatClassAll(Connection c, Integer me) throws SQLException {
        int seen = scalar(c, "select isnull(max(last_id), 0) from chat_seen where me=?", me);
        int last = scalar(c, "select isnull(max(id), 0) from chat where [to]=0");
        ResultSet rs = query(c, "select u.user_name as autor, m.msg from chat m inner join users u on u.id=m.[from]"
                + " where m.[to]=0 and m.[from]<>? and m.id>? and m.id<=? order by m.id", me, seen, last);
        if (real(c) && update(c, "update chat_seen set last_id=? where me=?", last, me) == 0) {
            update(c, "insert into chat_seen(me, last_id) values(?, ?)", me, last);
        }
        return rs;
    }

    /** The general chat keeps its newest 100 messages. */
    public static void deleteChatAll(Connection c) throws SQLException {
        update(c, "delete from chat where [to]=0 and id not in (select top 100 id from chat where [to]=0 order by id desc)");
    }

    // ---------------------------------------------------------------- game

    /** Takes an open game of another player (the one whose points are closest), or none. */
    public static ResultSet p_getSopernikNum(Connection c, Integer me, Integer points) throws SQLException {
        SimpleResultSet out = new SimpleResultSet();
        out.addColumn("num", Types.INTEGER, 10, 0);
        if (!real(c)) {
            return out;
        }
        for (int tries = 0; tries < 5; tries++) {
            int num = scalar(c, "select top 1 o.num from obmen o inner join users u on u.id=o.[user]"
                    + " where o.user_to is null and o.[user]<>? and o.[read] is null and o.nachalo_time > " + RECENT
                    + " order by abs(u.rating - ?), o.num", me, points == null ? 0 : points);
            if (num == 0) {
                break;
            }
            if (update(c, "update obmen set user_to=? where num=? and user_to is null", me, num) == 1) {
                out.addRow(num);
                break;
            }
        }
        return out;
    }

    /** The game row to apply, with the opponent's id (user_he) and the section's name. */
    public static ResultSet getUpdateTable(Connection c, Integer me, Integer key) throws SQLException {
        return query(c, "select o.*, isnull(case when o.[user]=? then o.user_to else o.[user] end, 0) as user_he,"
                + " isnull(r.name, '') as razdelName from obmen o left outer join razdels r on r.id=o.razdel where o.num=?", me, key);
    }

    /** Ids of the sections at the drawn positions among the sections not yet excluded. */
    public static ResultSet p_getActRazdels(Connection c, Integer p1, Integer p2, Integer p3, Integer p4, String excluded) throws SQLException {
        SimpleResultSet out = new SimpleResultSet();
        for (int i = 1; i <= 4; i++) {
            out.addColumn("id" + i, Types.INTEGER, 10, 0);
        }
        if (p1 == null) {
            return out;
        }
        List<Integer> skip = ints(excluded);
        List<Integer> ids = new ArrayList<>();
        ResultSet rs = query(c, "select id from razdels order by id");
        while (rs.next()) {
            if (!skip.contains(rs.getInt(1))) {
                ids.add(rs.getInt(1));
            }
        }
        Object[] row = new Object[4];
        Integer[] positions = {p1, p2, p3, p4};
        for (int i = 0; i < 4; i++) {
            int p = positions[i];
            row[i] = p >= 1 && p <= ids.size() ? ids.get(p - 1) : p;
        }
        out.addRow(row);
        return out;
    }

    /** Number of questions of each of the 4 sections, in argument order. */
    public static ResultSet f_getCountRazdels(Connection c, Integer r1, Integer r2, Integer r3, Integer r4) throws SQLException {
        SimpleResultSet out = new SimpleResultSet();
        out.addColumn("cnt", Types.INTEGER, 10, 0);
        for (Integer r : new Integer[]{r1, r2, r3, r4}) {
            out.addRow(scalar(c, "select count(*) from vopros_otvet where Razdel=?", r));
        }
        return out;
    }

    /**
     * The questions offered in 4 sections: list = 4 section ids, then 4 positions (1-based, ordered by id)
     * for each section. Rows come section by section, numbered kol+1..kol+4; Picture is NULL when none.
     */
    public static ResultSet p_getNewVopr(Connection c, Integer kol, String list) throws SQLException {
        String sql = "select v.Razdel as razdel, v.vopros, v.otvet1, v.otvet2, v.otvet3, v.otvet4, v.otrue,"
                + " isnull(v.Picture, p.picture) as Picture, cast(? as int) as numVoprosa, r.name as razdelName, v.id, isnull(v.complaint, '') as complaint"
                + " from vopros_otvet v left outer join pictures p on v.pict_code=p.id inner join razdels r on r.id=v.Razdel where v.id=?";
        int first = kol == null ? 0 : kol;
        SimpleResultSet out = append(null, c, sql, 0, -1);
        List<Integer> v = ints(list);
        for (int k = 0; k < 4 && v.size() >= 20; k++) {
            List<Integer> ids = new ArrayList<>();
            ResultSet rs = query(c, "select id from vopros_otvet where Razdel=? order by id", v.get(k));
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            for (int j = 0; j < 4; j++) {
                int pos = v.get(4 + 4 * k + j);
                if (pos >= 1 && pos <= ids.size()) {
                    append(out, c, sql, first + j + 1, ids.get(pos - 1));
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- self-test

    /** Up to 50 accepted questions written by the user (the app reads the first 9 columns). */
    public static ResultSet p_get50myvopr(Connection c, String user) throws SQLException {
        int id;
        try {
            id = Integer.parseInt(user.trim());
        } catch (RuntimeException e) {
            id = -1;
        }
        return query(c, PRACTICE + "where v.user_id=? order by v.id desc", id);
    }

    /** 50 random questions of a section; the app sends "where v.Razdel=N" (or "where v.Ege=N"). */
    public static ResultSet p_get50Razdels_new2(Connection c, String where) throws SQLException {
        Matcher m = Pattern.compile("(?i)\\bv\\.(Razdel|Ege)\\s*=\\s*(\\d+)").matcher(where == null ? "" : where);
        String column = "Razdel";
        int value = -1;
        if (m.find()) {
            column = m.group(1);
            value = Integer.parseInt(m.group(2));
        }
        return query(c, PRACTICE + "where v." + column + "=? order by rand()", value);
    }

    // ---------------------------------------------------------------- T-SQL forms H2 lacks

    /** CONVERT(varchar(chars), CONVERT(VARBINARY(bytes), s), 2): upper-case hex of the UTF-16LE bytes. */
    public static String hexUtf16(String s, int bytes, int chars) {
        if (s == null) {
            return null;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < Math.min(b.length, bytes); i++) {
            hex.append(String.format("%02X", b[i] & 0xFF));
        }
        return hex.length() > chars ? hex.substring(0, chars) : hex.toString();
    }

    // ---------------------------------------------------------------- helpers

    private static void sectionPoints(Connection c, Integer me, Integer razdel, Integer balls) throws SQLException {
        if (razdel == null || balls == null || razdel <= 0 || balls <= 0) {
            return;
        }
        if (update(c, "update statistic set mybal=mybal+?, allbal=allbal+8 where me=? and razdel=?", balls, me, razdel) == 0) {
            update(c, "insert into statistic(me, razdel, mybal, allbal) values(?, ?, ?, 8)", me, razdel, balls);
        }
        update(c, "update users set rating=rating+? where id=?", balls, me);
        addPoints(c, me, balls);
    }

    /** Dated points, for top10month. */
    private static void addPoints(Connection c, Integer me, int points) throws SQLException {
        if (points > 0) {
            update(c, "insert into points_log(me, points, [date]) values(?, ?, getdate())", me, points);
        }
    }

    /** False while H2 only asks a row-returning method for its columns. */
    private static boolean real(Connection c) throws SQLException {
        return !c.getMetaData().getURL().startsWith("jdbc:columnlist:");
    }

    /** Order-kept integers of a list such as ",0,17,42", "0,3,7" or "1,2,3,"; other items are skipped. */
    private static List<Integer> ints(String list) {
        List<Integer> out = new ArrayList<>();
        for (String part : (list == null ? "" : list).split(",")) {
            try {
                out.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                // empty item
            }
        }
        return out;
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    private static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            return ps.executeUpdate();
        }
    }

    /** First column of the first row as int; 0 if there is no row or it is NULL. */
    private static int scalar(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    private static SimpleResultSet query(Connection c, String sql, Object... args) throws SQLException {
        return append(null, c, sql, args);
    }

    /** Copies the rows of a query into out (made with the query's columns when null). */
    private static SimpleResultSet append(SimpleResultSet out, Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            if (out == null) {
                out = new SimpleResultSet();
                for (int i = 1; i <= n; i++) {
                    out.addColumn(md.getColumnLabel(i), md.getColumnType(i), md.getPrecision(i), md.getScale(i));
                }
            }
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                out.addRow(row);
            }
            return out;
        }
    }
}
