/*
 * STAND-IN of a Jira server's data (not part of this project): the Jira stand-in host
 * (JiraStandIn) reads and writes a folder of plain files, on every request, so that what it
 * answers is always what the folder holds now. Layout (README, "Jira"):
 *   users.txt        <name> <password> <email> <display name>;  token <name> <personal access token>
 *   security.txt     scheme <id> <name>;  level <id> <name> | <description>
 *   workflows/<name>.txt   first line the description, then one transition a line
 *   <KEY>/project.txt      id, name, lead, type, browse (grants), role <name>: members
 *   <KEY>/<KEY>-<n>/issue.txt   "field: value" lines, a blank line, the description
 *        comments/<n>.txt  author (and created) lines, a blank line, the body
 *        attachments/*     the attachment files;  history.txt  created|author|field|from|to
 */
package standin.jira;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * Parses the folder's text files into records and Issue objects on each call and writes edits back
 * to them. Ids and times are derived from the folder layout and from file times rather than
 * stored, so several of them differ in kind from the ones a Jira server assigns.
 */
final class JiraData {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);
    private static final Pattern ISSUE_DIR = Pattern.compile("([A-Z][A-Z0-9]*)-(\\d+)");

    record User(String name, String password, String email, String display) {
    }

    record Level(String id, String name, String description) {
    }

    record Project(String id, String key, String name, String type, String lead, List<String> browse, Map<String, List<String>> roles) {
    }

    record Comment(String id, String author, String body, Instant created, Instant updated) {
    }

    record Attachment(String id, String filename, Instant created, Path file) {
    }

    record History(String created, String author, String field, String from, String to) {
    }

    record Workflow(String name, String description, List<String> transitions) {
    }

    /** One issue as its folder holds it now. */
    static final class Issue {
        String id;
        String key;
        int number;
        Project project;
        Path dir;
        final Map<String, String> fields = new LinkedHashMap<>();
        String description = "";
        final List<Comment> comments = new ArrayList<>();
        final List<Attachment> attachments = new ArrayList<>();
        final List<History> history = new ArrayList<>();
        Instant created;
        Instant updated;

        List<String> labels() {
            return Arrays.stream(fields.getOrDefault("labels", "").split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
        }
    }

    final Path root;

    JiraData(Path root) {
        this.root = root;
    }

    private static List<String> lines(Path p) throws IOException {
        return Files.exists(p) ? Files.readAllLines(p, StandardCharsets.UTF_8) : List.of();
    }

    List<User> users() throws IOException {
        List<User> ret = new ArrayList<>();
        for (String l : lines(root.resolve("users.txt"))) {
            String[] w = l.trim().split("\\s+", 4);
            if (w.length == 4 && !l.startsWith("#") && !w[0].equals("token")) {
                ret.add(new User(w[0], w[1], w[2], w[3]));
            }
        }
        return ret;
    }

    Optional<User> user(String name) throws IOException {
        return users().stream().filter(u -> u.name().equals(name)).findFirst();
    }

    /** The user a personal access token belongs to. */
    Optional<User> userOfToken(String token) throws IOException {
        for (String l : lines(root.resolve("users.txt"))) {
            String[] w = l.trim().split("\\s+");
            if (w.length == 3 && w[0].equals("token") && w[2].equals(token)) {
                return user(w[1]);
            }
        }
        return Optional.empty();
    }

    /** The security scheme's id and name, then its levels. */
    String[] scheme() throws IOException {
        for (String l : lines(root.resolve("security.txt"))) {
            if (l.startsWith("scheme ")) {
                return l.substring(7).trim().split("\\s+", 2);
            }
        }
        return null;
    }

    List<Level> levels() throws IOException {
        List<Level> ret = new ArrayList<>();
        for (String l : lines(root.resolve("security.txt"))) {
            if (l.startsWith("level ")) {
                String[] w = l.substring(6).trim().split("\\s+", 2);
                String[] nd = w[1].split("\\|", 2);
                ret.add(new Level(w[0], nd[0].trim(), nd.length > 1 ? nd[1].trim() : ""));
            }
        }
        return ret;
    }

    List<Workflow> workflows() throws IOException {
        List<Workflow> ret = new ArrayList<>();
        Path dir = root.resolve("workflows");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                for (Path p : s.sorted().toList()) {
                    List<String> l = lines(p);
                    ret.add(new Workflow(p.getFileName().toString().replaceFirst("\\.txt$", ""), l.isEmpty() ? "" : l.get(0),
                            l.size() > 1 ? l.subList(1, l.size()) : List.of()));
                }
            }
        }
        return ret;
    }

    List<Project> projects() throws IOException {
        List<Project> ret = new ArrayList<>();
        try (Stream<Path> s = Files.list(root)) {
            for (Path dir : s.filter(d -> Files.exists(d.resolve("project.txt"))).sorted().toList()) {
                Map<String, String> h = new LinkedHashMap<>();
                Map<String, List<String>> roles = new LinkedHashMap<>();
                for (String l : lines(dir.resolve("project.txt"))) {
                    int c = l.indexOf(':');
                    if (c < 0) {
                        continue;
                    }
                    String k = l.substring(0, c).trim();
                    if (k.startsWith("role ")) {
                        roles.put(k.substring(5).trim(), list(l.substring(c + 1)));
                    } else {
                        h.put(k, l.substring(c + 1).trim());
                    }
                }
                ret.add(new Project(h.get("id"), dir.getFileName().toString(), h.getOrDefault("name", ""), h.getOrDefault("type", "software"),
                        h.getOrDefault("lead", ""), list(h.getOrDefault("browse", "")), roles));
            }
        }
        return ret;
    }

    private static List<String> list(String s) {
        return Arrays.stream(s.split(",")).map(String::trim).filter(x -> !x.isEmpty()).toList();
    }

    Optional<Project> project(String idOrKey) throws IOException {
        return projects().stream().filter(p -> p.id().equals(idOrKey) || p.key().equals(idOrKey)).findFirst();
    }

    /** Every issue, by project and number. */
    List<Issue> issues() throws IOException {
        List<Issue> ret = new ArrayList<>();
        for (Project p : projects()) {
            try (Stream<Path> s = Files.list(root.resolve(p.key()))) {
                for (Path dir : s.filter(d -> Files.exists(d.resolve("issue.txt"))).toList()) {
                    Matcher m = ISSUE_DIR.matcher(dir.getFileName().toString());
                    if (m.matches() && m.group(1).equals(p.key())) {
                        ret.add(read(p, dir, Integer.parseInt(m.group(2))));
                    }
                }
            }
        }
        ret.sort(Comparator.comparing((Issue i) -> i.project.key()).thenComparingInt(i -> i.number));
        return ret;
    }

    Optional<Issue> issue(String idOrKey) throws IOException {
        return issues().stream().filter(i -> i.id.equals(idOrKey) || i.key.equals(idOrKey)).findFirst();
    }

    private static Instant mtime(Path p) throws IOException {
        return Files.getLastModifiedTime(p).toInstant();
    }

    /** Header lines "name: value" up to the first blank line, then the body. */
    private static String headers(Path file, Map<String, String> into) throws IOException {
        List<String> l = lines(file);
        int i = 0;
        for (; i < l.size() && !l.get(i).isBlank(); i++) {
            int c = l.get(i).indexOf(':');
            if (c > 0) {
                into.put(l.get(i).substring(0, c).trim(), l.get(i).substring(c + 1).trim());
            }
        }
        return i < l.size() ? String.join("\n", l.subList(i + 1, l.size())).strip() : "";
    }

    private Issue read(Project p, Path dir, int number) throws IOException {
        Issue is = new Issue();
        is.project = p;
        is.dir = dir;
        is.number = number;
        is.key = p.key() + "-" + number;
        // Issue ids here are the project id times 1000 plus the number, so project 10000 with
        // issue 7 gives 10000007. An issue's id therefore follows from its project and number,
        // whereas Jira assigns ids independently.
        is.id = Long.toString(Long.parseLong(p.id()) * 1000 + number);
        is.description = headers(dir.resolve("issue.txt"), is.fields);
        // updated: the newest file of the issue's folder, so any file written or dropped in changes it
        Instant oldest = mtime(dir.resolve("issue.txt"));
        Instant newest = oldest;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                Instant t = mtime(f);
                oldest = t.isBefore(oldest) ? t : oldest;
                newest = t.isAfter(newest) ? t : newest;
            }
        }
        String created = is.fields.remove("created");
        is.created = created != null ? DATE.parse(created, Instant::from) : oldest;
        // Unlike Jira, which sets updated when an issue is edited, updated here is the newest
        // modification time of any file under the issue folder, never earlier than created. Merely
        // touching a file moves it.
        is.updated = newest.isBefore(is.created) ? is.created : newest;
        Path comments = dir.resolve("comments");
        if (Files.isDirectory(comments)) {
            try (Stream<Path> s = Files.list(comments)) {
                for (Path f : s.filter(f -> f.getFileName().toString().matches("\\d+\\.txt")).toList()) {
                    Map<String, String> h = new LinkedHashMap<>();
                    String body = headers(f, h);
                    int n = Integer.parseInt(f.getFileName().toString().replace(".txt", ""));
                    Instant t = mtime(f);
                    is.comments.add(new Comment(Long.toString(Long.parseLong(is.id) * 100 + n), h.getOrDefault("author", ""), body,
                            h.containsKey("created") ? DATE.parse(h.get("created"), Instant::from) : t, t));
                }
            }
            is.comments.sort(Comparator.comparingLong(c -> Long.parseLong(c.id())));
        }
        Path att = dir.resolve("attachments");
        if (Files.isDirectory(att)) {
            try (Stream<Path> s = Files.list(att)) {
                for (Path f : s.filter(Files::isRegularFile).sorted().toList()) {
                    // an attachment never changes in Jira: a file replaced is a new attachment, with a new id
                    CRC32 crc = new CRC32();
                    // Attachment ids here are a CRC32 of the key, the file name and the
                    // modification time, so touching the file also gives a new id. Jira keeps an
                    // attachment's numeric id fixed.
                    crc.update((is.key + "/" + f.getFileName() + "/" + mtime(f).toEpochMilli()).getBytes(StandardCharsets.UTF_8));
                    is.attachments.add(new Attachment(Long.toString(crc.getValue()), f.getFileName().toString(), mtime(f), f));
                }
            }
        }
        for (String l : lines(dir.resolve("history.txt"))) {
            String[] w = l.split("\\|", 5);
            if (w.length == 5) {
                is.history.add(new History(w[0], w[1], w[2], w[3], w[4]));
            }
        }
        return is;
    }

    /** Writes the issue's fields and description back, and records the change in its history. */
    void write(Issue is, String author, String field, String from, String to) throws IOException {
        StringBuilder sb = new StringBuilder();
        is.fields.forEach((k, v) -> sb.append(k).append(": ").append(v).append('\n'));
        sb.append("created: ").append(DATE.format(is.created)).append("\n\n").append(is.description).append('\n');
        Files.writeString(is.dir.resolve("issue.txt"), sb.toString(), StandardCharsets.UTF_8);
        // Every call appends a history line, even when from and to are equal, whereas Jira's
        // changelog holds only values that changed.
        String line = DATE.format(Instant.now()) + "|" + author + "|" + field + "|" + flat(from) + "|" + flat(to) + "\n";
        Files.writeString(is.dir.resolve("history.txt"), line, StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    private static String flat(String s) {
        return s.replace('\n', ' ').replace('|', '/');
    }

    /** Sets one field by name (summary, description, labels, security or any other text field). */
    void set(Issue is, String author, String field, String value) throws IOException {
        String old = field.equals("description") ? is.description : is.fields.getOrDefault(field, "");
        if (field.equals("description")) {
            is.description = value;
        } else if (value.isEmpty()) {
            is.fields.remove(field);
        } else {
            is.fields.put(field, value);
        }
        write(is, author, field, old, value);
    }

    void addComment(Issue is, String author, String body) throws IOException {
        Path dir = Files.createDirectories(is.dir.resolve("comments"));
        int n = 1;
        while (Files.exists(dir.resolve(n + ".txt"))) {
            n++;
        }
        Files.writeString(dir.resolve(n + ".txt"), "author: " + author + "\n\n" + body + "\n", StandardCharsets.UTF_8);
    }

    /** A new issue in the project, numbered after the last one. */
    Issue create(Project p, String reporter, String summary, String description) throws IOException {
        // The next number is the highest existing folder plus one, so removing the last issue's
        // folder lets its number be reused. Jira keeps a per-project counter and never reissues a
        // key.
        int n = issues().stream().filter(i -> i.project.key().equals(p.key())).mapToInt(i -> i.number).max().orElse(0) + 1;
        Path dir = Files.createDirectories(root.resolve(p.key()).resolve(p.key() + "-" + n));
        Files.writeString(dir.resolve("issue.txt"), "summary: " + summary + "\nreporter: " + reporter + "\n\n" + description + "\n",
                StandardCharsets.UTF_8);
        return issue(p.key() + "-" + n).orElseThrow();
    }
}
