/*
 * Provides the disposable PostgreSQL server that the database tests use. start writes the password
 * file, hands the folder to the postgres user when running as root and reserves a loopback port.
 * It then runs initdb and pg_ctl through run, which picks the binary and throws with the tool's
 * output on a non-zero exit. stop shuts the server down and deletes the folder even if the
 * shutdown fails.
 */
package com.zenrelix.ascema.database;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * A private PostgreSQL cluster for tests: created in a temp folder and listening on a free port of
 * 127.0.0.1 only (its socket in the same folder), with one password-protected superuser. As root
 * the server binaries run as the postgres user, since initdb refuses root.
 */
public final class PostgresCluster {

    /**
     * Where Debian installs the server binaries, by major version; else they are taken from the
     * PATH.
     */
    private static final Path DEBIAN_BINS = Path.of("/usr/lib/postgresql");
    /**
     * The superuser name and password that initdb sets; they are also handed out for JDBC logins.
     */
    private static final String USER = "ascema";
    private static final String PASSWORD = "test-secret";

    /**
     * Temp folder that holds the password file, the data directory, the log and the Unix socket.
     */
    private final Path dir;
    private final int port;

    private PostgresCluster(Path dir, int port) {
        this.dir = dir;
        this.port = port;
    }

    public static PostgresCluster start() throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("pgcluster");
        // initdb reads the superuser password from this file through --pwfile.
        Files.writeString(dir.resolve("pw"), PASSWORD);
        // Ownership changes before initdb, so the postgres user can create the data directory in
        // the folder.
        if (isRoot()) {
            UserPrincipal postgres = dir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres");
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : s.toList()) {
                    Files.setOwner(p, postgres);
                }
            }
        }
        int port;
        // Binding port 0 on loopback lets the system pick a free port, which is released again for
        // PostgreSQL to take.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        PostgresCluster cluster = new PostgresCluster(dir, port);
        // scram-sha-256 requires the password for every connection, which the wrong-password cases
        // depend on; --no-sync skips flushing to disk.
        cluster.run("initdb", "-D", dir.resolve("data").toString(), "-U", USER, "--pwfile=" + dir.resolve("pw"),
                "-A", "scram-sha-256", "-E", "UTF8", "--locale=C", "--no-sync");
        // -w waits until the server accepts connections, -k puts the socket in the temp folder,
        // and listen_addresses limits TCP to 127.0.0.1.
        cluster.run("pg_ctl", "-D", dir.resolve("data").toString(), "-l", dir.resolve("log").toString(), "-w",
                "-o", "-c listen_addresses=127.0.0.1 -p " + port + " -k " + dir, "start");
        return cluster;
    }

    /**
     * Connects over TCP to the chosen port, not through the socket.
     */
    public String jdbcUrl(String database) {
        return "jdbc:postgresql://127.0.0.1:" + port + "/" + database;
    }

    public String user() {
        return USER;
    }

    public String password() {
        return PASSWORD;
    }

    public void stop() throws IOException, InterruptedException {
        try {
            // Fast mode ends open sessions instead of waiting for them, and -w waits until the
            // server is down.
            run("pg_ctl", "-D", dir.resolve("data").toString(), "-m", "fast", "-w", "stop");
        } finally {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse order lists children before their folder, so each folder is already
                // empty when it is deleted.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private static boolean isRoot() {
        // Root is detected from the user.name property only.
        return "root".equals(System.getProperty("user.name"));
    }

    /**
     * With several versions installed, the lexically greatest path wins, for example
     * .../16/bin/initdb over .../15/bin/initdb. If none holds the tool, the bare name is resolved
     * through the PATH.
     */
    private static String binary(String tool) throws IOException {
        if (!Files.isDirectory(DEBIAN_BINS)) {
            return tool;
        }
        try (Stream<Path> versions = Files.list(DEBIAN_BINS)) {
            return versions.map(v -> v.resolve("bin").resolve(tool)).filter(Files::isExecutable)
                    .map(Path::toString).max(Comparator.naturalOrder()).orElse(tool);
        }
    }

    private void run(String tool, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        if (isRoot()) {
            // As root, every tool, not only initdb, is prefixed with runuser so that it runs as
            // postgres.
            cmd.addAll(List.of("runuser", "-u", "postgres", "--"));
        }
        cmd.add(binary(tool));
        cmd.addAll(List.of(args));
        // Stderr is merged into stdout and read fully before waitFor, which keeps the pipe from
        // filling and gives one text for the error message.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", cmd) + " failed: " + out);
        }
    }
}
