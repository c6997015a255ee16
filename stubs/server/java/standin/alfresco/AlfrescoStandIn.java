/*
 * STAND-IN for an Alfresco repository (a host program this project does not rebuild). The CMIS
 * half is the Apache Chemistry OpenCMIS InMemory server, served at Alfresco's AtomPub address; a
 * plain servlet beside it (AlfrescoRest) answers the few Alfresco REST calls the agent makes, on
 * the same repository. The repository is filled at start from a data folder:
 *   <data>/people.txt    one person a line: user password e-mail
 *   <data>/aspects.txt   one secondary type (aspect) a line: id|display name|description
 *   <data>/repository/   mirrors the repository root (Sites/<site>/documentLibrary/..., Shared,
 *                        User Homes/<user>, Guest Home); a file in User Homes/<user> is created by
 *                        that user, every other by the first person; its ACL follows its area
 * Console: help. Usage: AlfrescoStandIn <port> <data folder>   (127.0.0.1 only)
 */
package standin.alfresco;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.definitions.MutableSecondaryTypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlEntryImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlPrincipalDataImpl;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;
import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

public class AlfrescoStandIn {

    static final String ATOM = "/api/-default-/public/cmis/versions/1.1/atom";

    final int port;
    final PrintStream out;
    /** user → password and e-mail, from people.txt; the first is the owner of shared files */
    final Map<String, String[]> people = new LinkedHashMap<>();
    /** ticket → user, made by the REST login */
    final Map<String, String> tickets = new ConcurrentHashMap<>();
    /** node id → tag text, in the order added; a tag's id is its text's */
    public final Map<String, List<String>> tags = new ConcurrentHashMap<>();
    /** the access audit log: what was added or changed on the console while it runs */
    final List<JSONObject> audit = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private Server jetty;

    public AlfrescoStandIn(int port, PrintStream out) {
        this.port = port;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        AlfrescoStandIn s = new AlfrescoStandIn(Integer.parseInt(args[0]), System.out);
        s.start(Paths.get(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            try {
                s.command(line.trim());
            } catch (Exception ex) {
                s.out.println("!! " + ex);
            }
        }
        s.stop();
    }

    public void start(Path data) throws Exception {
        for (String l : Files.readAllLines(data.resolve("people.txt"))) {
            String[] w = l.trim().split("\\s+");
            if (w.length == 3) {
                people.put(w[0], new String[]{w[1], w[2]});
            }
        }
        InMemoryServiceFactoryImpl factory = new InMemoryServiceFactoryImpl();
        factory.init(new HashMap<>(Map.of("InMemoryServer.RepositoryId", "-default-")));
        jetty = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/alfresco");
        ctx.setAttribute(CmisRepositoryContextListener.SERVICES_FACTORY, factory);
        ServletHolder atom = new ServletHolder("atom", new CmisAtomPubServlet());
        atom.setInitParameter("callContextHandler", BasicAuthCallContextHandler.class.getName());
        atom.setInitParameter("cmisVersion", "1.1");
        ctx.addServlet(atom, ATOM + "/*");
        ctx.addServlet(new ServletHolder("rest", new AlfrescoRest(this)), "/*");
        ctx.addFilter(new FilterHolder(new BasicAuth()), ATOM + "/*", EnumSet.of(DispatcherType.REQUEST));
        jetty.setHandler(ctx);
        jetty.start();
        fill(data);
        out.println("alfresco stand-in: http://127.0.0.1:" + port + " (CMIS at /alfresco" + ATOM + "), "
                + people.size() + " people, data " + data);
    }

    public void stop() throws Exception {
        jetty.stop();
    }

    /** A CMIS session to this server as that person (the REST calls act through it too). */
    public Session session(String user) {
        return sessions.computeIfAbsent(user, u -> {
            Map<String, String> p = new HashMap<>();
            p.put(SessionParameter.USER, u);
            p.put(SessionParameter.PASSWORD, people.get(u)[0]);
            p.put(SessionParameter.ATOMPUB_URL, "http://127.0.0.1:" + port + "/alfresco" + ATOM);
            p.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
            p.put(SessionParameter.HEADER + ".0", "X-Stand-In: yes");
            Session s = SessionFactoryImpl.newInstance().getRepositories(p).get(0).createSession();
            s.getDefaultContext().setCacheEnabled(false);
            s.getDefaultContext().setIncludeAcls(true);
            return s;
        });
    }

    public String admin() {
        return people.keySet().iterator().next();
    }

    private void fill(Path data) throws IOException {
        Session s = session(admin());
        for (String l : Files.readAllLines(data.resolve("aspects.txt"))) {
            String[] w = l.split("\\|");
            if (w.length == 3) {
                MutableSecondaryTypeDefinition t = TypeDefinitionFactory.newInstance()
                        .createSecondaryTypeDefinition(CmisVersion.CMIS_1_1, "cmis:secondary");
                t.setId(w[0].trim());
                t.setLocalName(w[0].trim());
                t.setQueryName(w[0].trim().replace(':', '_'));
                t.setDisplayName(w[1].trim());
                t.setDescription(w[2].trim());
                s.createType(t);
            }
        }
        Path root = data.resolve("repository");
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : files.filter(Files::isRegularFile).sorted().toList()) {
                put("/" + root.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f), false);
            }
        }
    }

    /** The person who creates a file at that path: the home's user in User Homes, else the first. */
    private String creator(String path) {
        String[] p = path.split("/");
        return p.length > 3 && p[1].equals("User Homes") && people.containsKey(p[2]) ? p[2] : admin();
    }

    /**
     * Who may read a file, by its area: a home its user, a site its site group, Shared everyone in
     * the company, Guest Home the guest; and the first person, who administers the repository.
     */
    List<Ace> acl(String path) {
        String[] p = path.split("/");
        String principal = switch (p.length > 3 ? p[1] : "") {
            case "User Homes" -> p[2];
            case "Sites" -> "GROUP_site_" + p[2];
            case "Guest Home" -> "guest";
            default -> "GROUP_EVERYONE";
        };
        return Stream.of(principal, admin()).distinct().map(a -> (Ace) new AccessControlEntryImpl(
                new AccessControlPrincipalDataImpl(a), List.of(people.containsKey(a) ? "cmis:all" : "cmis:read"))).toList();
    }

    /** InMemory's default entry, dropped where a file gets its own. */
    static final List<Ace> ANYONE = List.of(new AccessControlEntryImpl(new AccessControlPrincipalDataImpl("anyone"), List.of("cmis:all")));

    /**
     * Creates the document at the path (and its folders), or replaces its content; with audit, adds
     * the change to the access audit log.
     */
    public synchronized Document put(String path, byte[] content, boolean withAudit) {
        Session s = session(creator(path));
        Folder folder = s.getRootFolder();
        String[] parts = path.substring(1).split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            String sub = folder.getPath().replaceAll("/$", "") + "/" + parts[i];
            folder = exists(s, sub) ? (Folder) s.getObjectByPath(sub)
                    : folder.createFolder(Map.of(PropertyIds.OBJECT_TYPE_ID, "cmis:folder", PropertyIds.NAME, parts[i]));
        }
        String name = parts[parts.length - 1];
        ContentStream cs = s.getObjectFactory().createContentStream(name, content.length, mime(name), new ByteArrayInputStream(content));
        Document doc;
        boolean created = !exists(s, path);
        if (created) {
            doc = folder.createDocument(Map.of(PropertyIds.OBJECT_TYPE_ID, "cmis:document", PropertyIds.NAME, name), cs,
                    VersioningState.NONE, null, acl(path), ANYONE, s.getDefaultContext());
        } else {
            doc = (Document) s.getObjectByPath(path);
            doc.setContentStream(cs, true);
            doc = (Document) s.getObject(doc.getId());
        }
        // Only console puts enter this log; Alfresco's alfresco-access application also records
        // changes made over CMIS and REST, such as copies and deletes.
        if (withAudit) {
            audit(created ? "CREATE" : "UPDATE CONTENT", s.getSessionParameters().get(SessionParameter.USER), doc);
        }
        return doc;
    }

    private static String mime(String name) {
        // Only .txt, .html and .csv get their own type here; Alfresco's mimetype service knows
        // many more extensions.
        String n = name.toLowerCase();
        return n.endsWith(".txt") ? "text/plain" : n.endsWith(".html") ? "text/html" : n.endsWith(".csv") ? "text/csv"
                : "application/octet-stream";
    }

    /** An object's paths, or that it is gone. */
    String where(String id) {
        try {
            return String.valueOf(((FileableCmisObject) session(admin()).getObject(id)).getPaths());
        } catch (CmisObjectNotFoundException ex) {
            return "gone";
        }
    }

    static boolean exists(Session s, String path) {
        try {
            s.getObjectByPath(path);
            return true;
        } catch (CmisObjectNotFoundException ex) {
            return false;
        }
    }

    /** An entry as Alfresco's access audit application records it. */
    private synchronized void audit(String action, String user, Document doc) {
        StringBuilder path = new StringBuilder("/app:company_home");
        for (String p : doc.getPaths().get(0).substring(1).split("/")) {
            path.append("/cm:").append(p);
        }
        JSONObject values = new JSONObject()
                .put("/alfresco-access/transaction/action", action)
                .put("/alfresco-access/transaction/type", "cm:content")
                .put("/alfresco-access/transaction/user", user)
                .put("/alfresco-access/transaction/path", path.toString())
                .put("/alfresco-access/transaction/properties/" + (action.equals("CREATE") ? "add" : "to"),
                        "{{http://www.alfresco.org/model/content/1.0}name=" + doc.getName()
                        + ", {http://www.alfresco.org/model/system/1.0}node-uuid=" + doc.getId() + "}");
        audit.add(new JSONObject().put("id", audit.size() + 1).put("application", "alfresco-access").put("user", user)
                .put("time", doc.getLastModificationDate().toInstant().toString()).put("values", values));
    }

    /** The audit entries from that id on, oldest first, or the newest only when not forward. */
    synchronized JSONObject auditQuery(long fromId, boolean forward, int limit) {
        List<JSONObject> l = new ArrayList<>(audit.subList((int) Math.min(audit.size(), Math.max(0, fromId - 1)), audit.size()));
        if (!forward) {
            l = l.reversed();
        }
        l = l.subList(0, Math.min(limit, l.size()));
        return new JSONObject().put("count", l.size()).put("entries", l);
    }

    void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        switch (w[0]) {
            case "" -> {
            }
            case "put" -> {
                String[] pt = line.substring(4).split("\\s*\\|\\s*", 2);
                out.println("put " + put(pt[0].trim(), (pt.length > 1 ? pt[1] : "").getBytes(StandardCharsets.UTF_8), true).getPaths());
            }
            case "ls" -> list(session(admin()).getObjectByPath(w.length > 1 ? w[1] : "/"), "");
            case "show" -> show(session(admin()).getObjectByPath(w[1]));
            case "audit" -> audit.forEach(out::println);
            default -> out.println(HELP);
        }
    }

    private void list(CmisObject o, String indent) {
        out.println(indent + o.getName() + (o instanceof Document d ? " (" + d.getContentStreamLength() + " bytes, id " + d.getId() + ")" : "/"));
        if (o instanceof Folder f) {
            f.getChildren().forEach(c -> list(c, indent + "  "));
        }
    }

    private void show(CmisObject o) throws IOException {
        out.println(((FileableCmisObject) o).getPaths() + " id " + o.getId() + " by " + o.getCreatedBy()
                + " modified " + o.getLastModificationDate().toInstant() + " aspects " + o.getProperty(PropertyIds.SECONDARY_OBJECT_TYPE_IDS).getValues()
                + " tags " + tags.getOrDefault(o.getId(), List.of()) + " acl " + o.getAcl().getAces().stream().map(a -> a.getPrincipalId()).toList());
        if (o instanceof Document d) {
            out.println(new String(d.getContentStream().getStream().readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static final String HELP = """
            ls [path]            the repository's tree (or that folder's), with ids
            show <path>          a document's owner, aspects, tags, ACL and content
            put <path> | <text>  add a document (and its folders) or replace its content: recorded in the audit log
            audit                the access audit log
            quit""";

    /** CMIS asks for basic authentication; the person's password must match people.txt. */
    private class BasicAuth implements Filter {

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            String h = ((HttpServletRequest) req).getHeader("Authorization");
            String[] up = h != null && h.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(h.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
            if (up.length == 2 && people.containsKey(up[0]) && people.get(up[0])[0].equals(up[1])) {
                chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) req) {
                    @Override
                    public String getQueryString() {
                        // Alfresco finds "/Shared/" as "/Shared"; the servlet reads the query string itself
                        String q = super.getQueryString();
                        return q == null ? null : q.replaceAll("(^|&)(path=[^&]+?)(%2F|/)+(&|$)", "$1$2$4");
                    }
                }, res);
                HttpServletRequest r = (HttpServletRequest) req;
                if (!r.getMethod().equals("GET") && r.getHeader("X-Stand-In") == null) {
                    // what the agent changed, shown by the object's path now
                    out.println("cmis " + r.getMethod() + " by " + up[0] + " " + r.getQueryString()
                            + (req.getParameter("id") != null ? " on " + where(req.getParameter("id")) : ""));
                }
                return;
            }
            HttpServletResponse r = (HttpServletResponse) res;
            r.setHeader("WWW-Authenticate", "Basic realm=\"Alfresco\"");
            r.setStatus(401);
            r.setContentType("text/html;charset=UTF-8");
            // the CMIS client reads the message from such a comment
            r.getWriter().print("<html><body><!--exception-->unauthorized<!--/exception--><!--message-->Unauthorized<!--/message--></body></html>");
        }

        @Override
        public void init(FilterConfig fc) {
        }

        @Override
        public void destroy() {
        }
    }
}
