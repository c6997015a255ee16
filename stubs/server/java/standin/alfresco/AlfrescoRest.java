/*
 * STAND-IN for the Alfresco REST calls the agent makes (part of the Alfresco stand-in host, not of
 * this project): the login ticket, people, node tags, copy-to, node delete and the access audit
 * query. Every call but the login needs a ticket; each acts on the stand-in's CMIS repository as
 * the ticket's person.
 */
package standin.alfresco;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.json.JSONArray;
import org.json.JSONObject;

class AlfrescoRest extends HttpServlet {

    private static final String NODES = "/api/-default-/public/alfresco/versions/1/nodes/";
    private static final String STORE = "workspace://SpacesStore/";
    private final AlfrescoStandIn host;

    AlfrescoRest(AlfrescoStandIn host) {
        this.host = host;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // /s/ and /service/ are the same web scripts
        String path = req.getPathInfo().replaceFirst("^/s/", "/service/");
        String method = req.getMethod();
        if (path.equals("/service/api/login")) {
            String[] pw = host.people.get(String.valueOf(req.getParameter("u")));
            if (pw == null || !pw[0].equals(req.getParameter("pw"))) {
                res.sendError(403, "Login failed");
                return;
            }
            String ticket = "TICKET_" + UUID.randomUUID().toString().replace("-", "");
            host.tickets.put(ticket, req.getParameter("u"));
            send(res, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ticket>" + ticket + "</ticket>\n");
            return;
        }
        // Only the alf_ticket parameter authenticates these calls here, whereas Alfresco itself
        // also accepts HTTP basic authentication on its web scripts and public API.
        String user = host.tickets.get(String.valueOf(req.getParameter("alf_ticket")));
        if (user == null) {
            res.sendError(401, "Unauthorized");
            return;
        }
        Session s = host.session(user);
        try {
            if (path.startsWith("/service/api/people/") && method.equals("GET")) {
                String name = path.substring("/service/api/people/".length());
                String[] p = host.people.get(name);
                if (p == null) {
                    res.sendError(404, "The person " + name + " does not exist");
                } else {
                    // Only userName, email and enabled come back, whereas Alfresco's person web
                    // script also returns first and last names and other profile fields.
                    json(res, 200, new JSONObject().put("userName", name).put("email", p[1]).put("enabled", true));
                }
            } else if (path.startsWith(NODES) && path.contains("/tags")) {
                tags(req, res, s, path.substring(NODES.length()).split("/"));
            } else if (path.startsWith(NODES) && method.equals("DELETE")) {
                Document d = (Document) s.getObject(path.substring(NODES.length()));
                String was = d.getPaths().toString();
                // The node is removed outright through CMIS and any permanent parameter is
                // ignored, whereas Alfresco's node DELETE moves the node to the trashcan unless
                // permanent=true is given.
                s.delete(d);
                host.out.println("rest: " + user + " deleted " + was);
                res.setStatus(204);
            } else if (path.startsWith("/service/slingshot/doclib/action/copy-to/node/workspace/SpacesStore/") && method.equals("POST")) {
                copy(req, res, s, user, path.substring(path.lastIndexOf('/') + 1));
            } else if (path.equals("/service/api/audit/query/alfresco-access/") && method.equals("GET")) {
                String from = req.getParameter("fromId");
                String limit = req.getParameter("limit");
                json(res, 200, host.auditQuery(from == null ? 1 : Long.parseLong(from), !"false".equals(req.getParameter("forward")),
                        limit == null ? 100 : Integer.parseInt(limit)));
            } else {
                res.sendError(404, "No web script for " + method + " " + path);
            }
        } catch (CmisObjectNotFoundException ex) {
            res.sendError(404, ex.getMessage());
        }
    }

    /** GET, POST ({"tag"} or [{"tag"}…]) or DELETE (…/tags/{tagId}) of a node's tags. */
    private void tags(HttpServletRequest req, HttpServletResponse res, Session s, String[] idTags) throws IOException {
        String id = s.getObject(idTags[0]).getId();
        List<String> list = host.tags.computeIfAbsent(id, k -> new ArrayList<>());
        switch (req.getMethod()) {
            case "GET" -> {
                JSONArray entries = new JSONArray();
                list.forEach(t -> entries.put(new JSONObject().put("entry", tag(t))));
                json(res, 200, new JSONObject().put("list", new JSONObject().put("entries", entries)
                        .put("pagination", new JSONObject().put("count", list.size()).put("totalItems", list.size()))));
            }
            case "POST" -> {
                String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                JSONArray wanted = body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
                JSONArray added = new JSONArray();
                for (int i = 0; i < wanted.length(); i++) {
                    String t = wanted.getJSONObject(i).getString("tag").toLowerCase();
                    if (!list.contains(t)) {
                        list.add(t);
                    }
                    added.put(new JSONObject().put("entry", tag(t)));
                }
                host.out.println("rest: tags of " + host.where(id) + " now " + list);
                json(res, 201, body.startsWith("[") ? new JSONObject().put("list", new JSONObject().put("entries", added))
                        : added.getJSONObject(0));
            }
            case "DELETE" -> {
                if (idTags.length < 3 || !list.removeIf(t -> tagId(t).equals(idTags[2]))) {
                    res.sendError(404, "No such tag on the node");
                    return;
                }
                host.out.println("rest: tags of " + host.where(id) + " now " + list);
                res.setStatus(204);
            }
            default -> res.sendError(405);
        }
    }

    private static JSONObject tag(String t) {
        return new JSONObject().put("id", tagId(t)).put("tag", t);
    }

    /** A tag's id, the same for the same text wherever it is used. */
    private static String tagId(String t) {
        return UUID.nameUUIDFromBytes(t.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Copies each node of {"nodeRefs":[…]} into the folder, keeping its name. */
    private void copy(HttpServletRequest req, HttpServletResponse res, Session s, String user, String folderId) throws IOException {
        Folder to = (Folder) s.getObject(folderId);
        JSONArray refs = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("nodeRefs");
        JSONArray results = new JSONArray();
        int ok = 0;
        for (int i = 0; i < refs.length(); i++) {
            JSONObject r = new JSONObject().put("action", "copyFile");
            try {
                Document d = (Document) s.getObject(refs.getString(i).replace(STORE, ""));
                Document copy = d.copy(to);
                // a copy is read by whom its new place lets read
                copy.applyAcl(host.acl(copy.getPaths().get(0)), AlfrescoStandIn.ANYONE, AclPropagation.OBJECTONLY);
                r.put("id", d.getName()).put("type", "document").put("nodeRef", STORE + copy.getId()).put("success", true);
                host.out.println("rest: " + user + " copied " + d.getPaths() + " to " + host.where(copy.getId()));
                ok++;
            } catch (CmisBaseException ex) {
                r.put("id", refs.getString(i)).put("success", false);
                host.out.println("rest: copy of " + refs.getString(i) + " failed: " + ex.getMessage());
            }
            results.put(r);
        }
        json(res, 200, new JSONObject().put("totalResults", refs.length()).put("overallSuccess", ok == refs.length())
                .put("successCount", ok).put("failureCount", refs.length() - ok).put("results", results));
    }

    private static void json(HttpServletResponse res, int status, JSONObject o) throws IOException {
        send(res, status, "application/json", o.toString());
    }

    private static void send(HttpServletResponse res, int status, String type, String body) throws IOException {
        res.setStatus(status);
        res.setContentType(type + ";charset=UTF-8");
        res.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
}
