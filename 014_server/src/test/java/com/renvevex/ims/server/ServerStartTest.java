/*
 * Runs the program as separate JVM processes against a real PostgreSQL database. It recreates the
 * database, runs the upgrade, and checks the exit code, the listed tables and the menu rights. It
 * then starts the server on a free port, polls the health URL until it answers, logs in, and calls
 * three URLs with the token. Every failure message carries the tail of the matching log file in
 * the temp directory.
 */
package com.renvevex.ims.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The whole program as a new user runs it: -upgrade-db on a fresh database, then a normal start,
 * then the seeded admin logs in over HTTP.
 */
class ServerStartTest {

    /**
     * Needs PostgreSQL on localhost:5432 with role ims, password ims, and an existing ims_test
     * database to connect to.
     */
    private static final String DB_HOST = "jdbc:postgresql://localhost:5432/";
    /**
     * Dropped and created again at the start of each run, so anything stored in it is lost.
     */
    private static final String DB_NAME = "ims_server_test";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient http = HttpClient.newHttpClient();

    @TempDir
    Path workDir;

    @Test
    void upgradeDbThenStartAndLogInAsAdmin() throws Exception {
        // Connects to ims_test rather than the target database, because PostgreSQL refuses to drop
        // the database of the current connection.
        try (Connection connection = DriverManager.getConnection(DB_HOST + "ims_test", "ims", "ims");
             Statement statement = connection.createStatement()) {
            statement.execute("drop database if exists " + DB_NAME);
            statement.execute("create database " + DB_NAME);
        }

        Process upgrade = start("-upgrade-db");
        // Writes one line to the upgrade's standard input and then closes the stream, so any
        // further read there sees end of input instead of blocking.
        try (OutputStream in = upgrade.getOutputStream()) {
            in.write("001\n".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(upgrade.waitFor(15, TimeUnit.MINUTES), "-upgrade-db did not end");
        // On a non-zero exit, the failure message is the last 80 lines of upgrade-db.log.
        assertEquals(0, upgrade.exitValue(), tail("upgrade-db.log"));
        // It creates the tables (and views) of the CAD, MAS container and PCB models too.
        try (Connection connection = DriverManager.getConnection(DB_HOST + DB_NAME, "ims", "ims");
             ResultSet tables = connection.createStatement().executeQuery("select count(*) from information_schema.tables "
                     + "where table_name in ('bs_cad', 'mas_cont_change', 'mas_cont_change_dt', 'mas_cont_change_lpn', "
                     + "'pcb_hold_hd', 'pcb_hold_dt', 'pcb_qc_hd', 'pcb_ws', 'vi_pcb_prod_layer', 'vi_bs_cont')")) {
            assertTrue(tables.next());
            // 10 is the number of names in the list, so each of them must exist;
            // information_schema.tables lists views as well as tables.
            assertEquals(10, tables.getInt(1));
        }
        // Admin holds every authority of the valid menus: PCB screens, the container-change document, the cycle
        // stock-take, humidity-level and disassembly screens, the PCB device-loading PDA flow and the SMT frock log
        // report have some.
        try (Connection connection = DriverManager.getConnection(DB_HOST + DB_NAME, "ims", "ims");
             ResultSet rights = connection.createStatement().executeQuery("select count(distinct a.authority_code || a.service_url) "
                     + "from ims_menu_authority a join ims_menu m on m.menu_code = a.menu_code and m.is_valid = 'y' "
                     + "where (a.authority_code, a.service_url) in (('select', '/pcb/pcbDevGroup/select'), "
                     + "('add', '/pcb/pcbDevGroup/update'), ('modify', '/pcb/pcbMoWpHold/pcbSaveMoWpHold'), "
                     + "('select', '/mas/masContChange/select'), ('add', '/mas/masContChange/update'), "
                     + "('add', '/wms/wmsTsSch/update'), ('add', '/mas/masDisassy/update'), ('add', '/bs/bsDryLv/update'), "
                     + "('select', '/pcb/pcbOnlineMtrlManage/pdaMtrlDevLpn/saveByLpn'), ('select', '/smt/smtFrockLogQuery/select'))")) {
            assertTrue(rights.next());
            // Joining code and URL into one string makes distinct count pairs, and the join keeps
            // only rights under valid menus. So 10 means each of the ten pairs is granted through
            // at least one valid menu.
            assertEquals(10, rights.getInt(1));
        }

        int port;
        // Port 0 lets the system pick a free port; the socket closes when the block ends, so the
        // server process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = start("--server.port=" + port);
        try {
            String base = "http://localhost:" + port;
            JsonNode health = null;
            // Polls up to 600 times with a 500 ms pause after each failed attempt, about five
            // minutes, and stops early once the process has exited. A refused connection and a
            // body Jackson cannot parse both surface as IOException, so both count as not up yet.
            for (int i = 0; i < 600 && health == null && server.isAlive(); i++) {
                try {
                    health = send(HttpRequest.newBuilder(URI.create(base + "/healthCheck")).GET(), null);
                } catch (java.io.IOException notYet) {
                    TimeUnit.MILLISECONDS.sleep(500);
                }
            }
            assertNotNull(health, "server did not answer: " + tail("server.log"));
            assertEquals(0, health.get("code").asInt());

            // The password is sent Base64-encoded in the pass field.
            String pass = Base64.getEncoder().encodeToString("admin".getBytes(StandardCharsets.UTF_8));
            JsonNode login = post(base + "/system/authentication", null,
                    "{\"value\":{\"user_code\":\"admin\",\"pass\":\"" + pass + "\",\"locale_code\":\"zh_CN\"}}");
            // path returns a missing node instead of null. An unexpected response therefore gives
            // an empty token, and the next assertion fails showing the whole body rather than
            // throwing a NullPointerException.
            String token = login.path("data").path("value").path("access_token").asText();
            assertFalse(token.isEmpty(), login.toString());

            // Without a licence the web menu holds the system menus and the licence entry.
            JsonNode menu = post(base + "/system/getMenu", token, "{\"value\":{\"is_web\":\"y\"}}");
            assertEquals(0, menu.path("code").asInt(), menu.toString());
            assertTrue(menu.path("data").path("rows").toString().contains("\"system1109.06\""), menu.toString());

            JsonNode cad = post(base + "/bs/bsCad/select", token, "{\"value\":{}}");
            assertEquals(0, cad.path("code").asInt(), cad.toString());

            // No licence data: a module URL outside system/bs is refused with the licence message.
            JsonNode refused = post(base + "/wms/wmsWave/select", token, "{\"value\":{}}");
            assertEquals(5000, refused.path("code").asInt(), refused.toString());
            assertTrue(refused.path("message").asText().startsWith("SYS0297"), refused.toString());
        } finally {
            // Runs even when an assertion fails: a normal stop first, then a forced one if the
            // process is still alive after 30 seconds.
            server.destroy();
            if (!server.waitFor(30, TimeUnit.SECONDS)) {
                server.destroyForcibly();
            }
        }
    }

    /**
     * Launches the test JVM's own java binary and class path, with Application as the main class,
     * the given argument, and a datasource URL pointing at the test database. The working
     * directory is the temp dir. An argument starting with -upgrade logs to upgrade-db.log; any
     * other argument logs to server.log.
     */
    private Process start(final String arg) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(Application.class.getName());
        command.add(arg);
        command.add("--spring.datasource.master.jdbc-url=" + DB_HOST + DB_NAME);
        String log = arg.startsWith("-upgrade") ? "upgrade-db.log" : "server.log";
        // stderr is merged into stdout, so tail shows both streams.
        return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(workDir.resolve(log).toFile()).start();
    }

    private JsonNode post(final String url, final String token, final String json) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json));
        if (token != null) {
            builder.header("access_token", token);
        }
        return send(builder, json);
    }

    private JsonNode send(final HttpRequest.Builder builder, final String json) throws Exception {
        // Each request times out after two minutes. The HTTP status is never checked, and the body
        // is parsed as JSON whatever the status.
        HttpResponse<String> response = http.send(builder.timeout(Duration.ofMinutes(2)).build(),
                HttpResponse.BodyHandlers.ofString());
        return mapper.readTree(response.body());
    }

    private String tail(final String log) throws Exception {
        List<String> lines = Files.readAllLines(workDir.resolve(log));
        // Keeps the last 80 lines, or all of them if there are fewer: 200 lines give subList(120,
        // 200), and 50 lines give subList(0, 50).
        return String.join("\n", lines.subList(Math.max(0, lines.size() - 80), lines.size()));
    }
}
