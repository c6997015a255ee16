/*
 * Wraps one record from the alfresco-access audit query, already decoded into a map, and works out
 * which repository event it describes. The constructor keeps the raw values map. When that map
 * holds an added-properties or changed-properties string, the constructor also parses it into a
 * second flat map. Getters read from either map and return an empty string for absent keys. The
 * isX predicates combine the action, the node type and those fields to name the event.
 * shouldIgnore applies an ordered list of filters and records why an entry was dropped and whether
 * the drop is worth logging. Entries are ordered by their numeric audit id.
 */
package com.zenrelix.ascema.alfresco.rt;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AccessAuditEntry implements Comparable<AccessAuditEntry> {

  private final BigInteger id;
  private final String user;
  private final Map<String, String> properties;
  private final Map<String, String> parsedMapOfValues;
  /**
   * shouldIgnore clears this for high-volume kinds (login, logout, reads, person updates,
   * surf-config and dashboard files) so AccessAuditList skips its INFO log for them. Other ignored
   * entries keep true and are logged.
   */
  public boolean logEntry = true;
  /**
   * Stays empty until shouldIgnore matches a filter, then holds the label of the first filter that
   * matched.
   */
  private String ignoreReason = "";

  /**
   * Expects id as a BigInteger, user as a String and values as a String-to-String map; other types
   * fail the casts. With no values map, parsedMapOfValues stays empty and every property getter
   * returns an empty string.
   */
  AccessAuditEntry(Map<String, Object> map) {
    parsedMapOfValues = new HashMap<>();

    this.id = (BigInteger) map.get("id");
    this.user = (String) map.get("user");
    this.properties = (Map<String, String>) map.get("values");

    // When both keys are present, only the added-properties string is parsed.
    if (properties != null && properties.containsKey("/alfresco-access/transaction/properties/add")) {
      parseMapOfValues(properties.get("/alfresco-access/transaction/properties/add"));
    } else if (properties != null && properties.containsKey("/alfresco-access/transaction/properties/to")) {
      parseMapOfValues(properties.get("/alfresco-access/transaction/properties/to"));
    }
  }

  @Override
  public int compareTo(AccessAuditEntry o) {
    // Sorting by audit id gives AccessAuditList's sorted set an ascending id order.
    return id.compareTo(o.id);
  }

  public long getId() {
    // Narrows the BigInteger to a long; AccessAuditList compares it to track the highest event
    // number.
    return id.longValue();
  }

  public String getUser() {
    return user;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public String getAction() {
    // An absent action comes back as an empty string from getProperty, so the equals checks in the
    // predicates below just fail to match.
    String ret = this.getProperty("/alfresco-access/transaction/action");
    return ret;
  }

  public String getSubActions() {
    return getProperty("/alfresco-access/transaction/sub-actions");
  }

  public String getPath() {
    // A missing path property gives an empty string, which the rewrite leaves empty.
    String auditPath = this.getProperty("/alfresco-access/transaction/path");
    return getCmisPathFromAuditPath(auditPath);

  }

  public String getType() {
    String ret = this.getProperty("/alfresco-access/transaction/type");
    return ret;
  }

  public String getMoveFromPath() {
    String path = this.getProperty("/alfresco-access/transaction/move/from/path");
    // Returns empty when there is no source path; isMaybeRenameFile treats empty as not a rename.
    if (path != null) {
      return getCmisPathFromAuditPath(path);
    } else {
      return "";
    }
  }

  public Map<String, String> getParsedMapOfValues() {
    return parsedMapOfValues;
  }

  public String getAspectsAdded() {
    String aspectAdded = this.getProperty("/alfresco-access/transaction/aspects/add");
    if (aspectAdded != null) {
      return aspectAdded;
    }
    return "";
  }

  public String getObjectId() {
    // With node-uuid abc and versionLabel 1.2 the result is abc;1.2. Without a label it is the
    // bare uuid, and without a uuid it is empty whatever the label.
    String nodeUuid = getEmbeddedField("node-uuid");
    if (nodeUuid != null && !"".equals(nodeUuid)) {
      if (getVersionLabel() != null && !"".equals(getVersionLabel())) {
        return nodeUuid + ";" + getVersionLabel();
      }
      return nodeUuid;
    }
    return "";
  }

  public String getName() {
    return getEmbeddedField("name");
  }
  
  public String getCreator() {
    return getEmbeddedField("creator");
  }

  public String getVersionLabel() {
    return getEmbeddedField("versionLabel");
  }

  public boolean isInitialVersion() {
    // parseBoolean is true only for a case-insensitive "true", so an absent field reads as false.
    return Boolean.parseBoolean(getEmbeddedField("initialVersion"));
  }

  public String getShareId() {
    return getEmbeddedField("sharedId");
  }

  public String getSharedBy() {
    return getEmbeddedField("sharedBy");
  }

  /**
   * Treats a content move whose source and target share a parent folder as a rename. For example,
   * /sites/a/x.txt to /sites/a/y.txt gives parents /sites/a on both sides, so true; a move to
   * /sites/b/x.txt gives false.
   */
  public boolean isMaybeRenameFile() {
    boolean isMoveFile = isMoveFile();
    if (isMoveFile) {
      String from = this.getMoveFromPath();
      if (from.isEmpty()) {
        return false;
      }
      String to = getPath();
      if (to.isEmpty()) {
        return false;
      }

      // Cutting at the last slash keeps only the parent folder path.
      String fromPath = from.substring(0, from.lastIndexOf("/"));
      String toPath = to.substring(0, to.lastIndexOf("/"));

      return fromPath.equals(toPath);
    }
    return false;
  }

  public boolean isCopyFile() {
    return getAction().equals("COPY") && isContentType();
  }

  public boolean isMoveFile() {
    return getAction().equals("MOVE") && isContentType();
  }

  public boolean isCreateShare() {
    // Sharing is detected from an added aspect whose name contains "shared", not from the action
    // alone.
    return getAction().equals("updateNodeProperties") && isContentType() && getAspectsAdded().contains("shared");
  }
  public boolean isClassifiedByAlfresco() {
    return getAction().equals("updateNodeProperties") && isContentType() && getAspectsAdded().contains("classified");
  }

  public boolean isDeleteFile() {
    return getAction().equals("DELETE") && isContentType();
  }

  /**
   * Unlike isDeleteFile, this accepts only cm:folder, not custom types.
   */
  public boolean isDeleteFolder() {
    return getAction().equals("DELETE") && getType().equals("cm:folder");
  }

  public boolean isCreateFile() {
    return (isCreateAction()) && isContentType();
  }

  public boolean isEditFile() {
    return isUpdateAction() && isContentType();
  }

  public boolean isCreateFolder() {
    return (isCreateAction()) && getType().equals("cm:folder");
  }

  public boolean isCreateSite() {
    return (isCreateAction()) && getType().equals("st:site");
  }

  /**
   * Applies to any node type, unlike the content-only predicates around it.
   */
  public boolean isNewVersion() {
    return getAction().equals("CREATE VERSION") || getAction().equals("CHECK IN");
  }

  public boolean isCheckinFile() {
    return getAction().equals("CHECK IN") && isContentType();
  }

  public boolean isCancelCheckOutFile() {
    return getAction().equals("CANCEL CHECK OUT") && isContentType();
  }

  public boolean isSiteCollaboratorChange() {
    return getAction().equals("updateNodeProperties") && getType().equals("cm:person");
  }

  public String getIgnoreReason() {
    return ignoreReason;
  }

  /**
   * Filters run in order and the first match decides, so an entry that fits several keeps only the
   * first reason and its logEntry value. Moving a filter changes what overlapping entries record.
   * Returns false when none apply, and AccessAuditList then keeps the entry.
   */
  public boolean shouldIgnore() {
    // Login and logout records are recognised by the presence of their user key, not by action.
    if (this.getProperties() != null && this.getProperties().containsKey("/alfresco-access/login/user")) {
      ignoreReason = "login";
      logEntry = false;
      return true;
    }

    if (this.getProperties() != null && this.getProperties().containsKey("/alfresco-access/logout/user")) {
      ignoreReason = "logout";
      logEntry = false;
      return true;
    }

    if (isUpdateAction() && isPersonType()) {
      logEntry = false;
      ignoreReason = "person update";
      return true;
    }

    if (getAction().equals("READ") || this.getAction().equals("readContent")) {
      logEntry = false;
      ignoreReason = "read";
      return true;
    }

    // Deletions are dropped here, so getEntries never holds entries for which isDeleteFile or
    // isDeleteFolder is true, though they still raise the list's max event number.
    if (this.isDeleteFile() || this.isDeleteFolder()) {
      ignoreReason = "delete";
      return true;
    }

    if (getAction().equals("addNodeAspect")) {
      ignoreReason = "addNodeAspect";
      return true;
    }

    if (getType().equals("fm:forum") || getType().equals("fm:topic") || getType().equals("fm:post")) {
      ignoreReason = "Comment added";
      return true;
    }

    // commentCount and lastThumbnailModification are looked up in the parsed map, so these checks
    // only fire when the constructor found an add or to string.
    if (getAction().equals("updateNodeProperties") && this.parsedMapOfValues.containsKey("commentCount")) {
      ignoreReason = "comment count";
      return true;
    }
    if (getAction().equals("updateNodeProperties")
            && this.parsedMapOfValues.containsKey("lastThumbnailModification")) {
      ignoreReason = "thumbnail modification";
      return true;
    }

    if (getType().equals("cm:failedThumbnail") || getType().equals("cm:thumbnail")) {
      ignoreReason = "thumbnail creation";
      return true;
    }

    // Updates and createContent on folders and sites are dropped, while content updates continue
    // to the later filters.
    if (isUpdateAction() && (getType().equals("cm:folder") || getType().equals("st:site"))) {
      ignoreReason = "update content";
      return true;
    }
    if (getAction().equals("createContent") && (getType().equals("cm:folder") || getType().equals("st:site"))) {
      ignoreReason = "create content";
      return true;
    }
    if (isCreateAction() && getType().equals("cm:category")) {
      ignoreReason = "add tag";
      return true;
    }
    if (getAction().equals("updateNodeProperties") && this.isContentType() && parsedMapOfValues.containsKey("taggable")) {
      ignoreReason = "add tag";
      return true;
    }

    // getPath has already stripped the namespace prefixes, so these matches run against the
    // readable path.
    if ((isCreateAction()) && this.isContentType() && getPath().contains("sites/surf-config/pages/user")) {
      logEntry = false;
      ignoreReason = "surf config file change";
      return true;
    }

    if ((isCreateAction() || isUpdateAction()) && this.isContentType() && getPath().endsWith("~dashboard.xml")) {
      logEntry = false;
      ignoreReason = "system file";
      return true;
    }

    return false;
  }

  private boolean isCreateAction() {
    return getAction().equals("CREATE");
  }

  private boolean isUpdateAction() {
    return getAction().equals("UPDATE CONTENT");
  }

  private boolean isContentType() {
    // Besides cm:content, accepts any query name AlfrescoCustomModelHelper has loaded from the
    // cmis:document descendants. Until its first load completes, custom types read as not content.
    return getType().equals("cm:content") || AlfrescoCustomModelHelper.isContentType(getType());
  }

  private boolean isPersonType() {
    return getType().equals("cm:person");
  }

  private boolean isContentAddAspect() {
    return getAction().equals("updateNodeProperties") && getSubActions().equals("updateNodeProperties addNodeAspect")
            && getType().equals("cm:content");
  }

  /**
   * Example: /app:company_home/st:sites/cm:team/cm:documentLibrary/cm:a.txt becomes
   * /sites/team/documentLibrary/a.txt once the company-home segment and the prefixes are removed.
   */
  private String getCmisPathFromAuditPath(String in) {
    in = in.replace("/app:company_home", "").replace("st:", "").replace("cm:", "").replace("app:", "");
    in = in.replace("user_homes", "User Homes");
    in = in.replace("guest_home", "Guest Home");
    return in;
  }

  private String getProperty(String in) {
    // Returns an empty string for a missing map or key, so callers can use equals and contains
    // without null checks.
    if (properties != null && properties.containsKey(in)) {
      return properties.get(in);
    }
    return "";
  }

  private String getEmbeddedField(String in) {
    // Missing fields read as an empty string, as in getProperty.
    if (parsedMapOfValues.containsKey(in)) {
      return parsedMapOfValues.get(in);
    }
    return "";
  }

  /**
   * Removes the first and last characters, splits on commas, strips the Alfresco model namespace
   * prefixes from each piece, then splits each trimmed piece at its first equals sign. For
   * example, {name=a.txt, versionLabel=1.0} yields name to a.txt and versionLabel to 1.0. Pieces
   * without an equals sign are skipped, and a repeated key keeps the last value.
   */
  private void parseMapOfValues(String in) {
    // Needs at least two characters. The outer delimiters are discarded without checking what they
    // are.
    String inner = in.substring(1, in.length() - 1);
    String vals[] = inner.split(",");
    for (int i = 0; i < vals.length; i++) {
      vals[i] = vals[i].replace("{http://www.alfresco.org/model/content/1.0}", "");
      vals[i] = vals[i].replace("{http://www.alfresco.org/model/system/1.0}", "");
      vals[i] = vals[i].replace("{http://www.alfresco.org/model/qshare/1.0}", "");
      vals[i] = vals[i].replace("{http://www.alfresco.org/model/forum/1.0}", "");
      vals[i] = vals[i].replace("{http://www.alfresco.org/model/classifiedcontent/1.0}", "");
      vals[i] = vals[i].replace("{http://www.alfresco.org/model/securitymarks/1.0}", "");
    }
    for (String val : vals) {
      // The limit of 2 keeps any further equals signs in the value, so a=b=c gives key a and value
      // b=c.
      String[] pair = val.trim().split("=", 2);
      if (pair.length == 2) {
        parsedMapOfValues.put(pair[0], pair[1]);
      }
      if (pair.length == 3) {
        parsedMapOfValues.put(pair[0], pair[2]);
      }
    }

  }

  @Override
  public String toString() {
    return "AccessAuditEntry{" + "id=" + id + ", user=" + user + ", properties=" + properties + ", parsedAddField=" + parsedMapOfValues + '}';
  }

  @Override
  public int hashCode() {
    // Mixes id, properties and parsed values but not user, so entries that compare equal still get
    // equal hashes.
    int hash = 7;
    hash = 37 * hash + Objects.hashCode(this.id);
    hash = 37 * hash + Objects.hashCode(this.properties);
    hash = 37 * hash + Objects.hashCode(this.parsedMapOfValues);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final AccessAuditEntry other = (AccessAuditEntry) obj;
    if (!Objects.equals(this.id, other.id)) {
      return false;
    }
    if (!Objects.equals(this.user, other.user)) {
      return false;
    }
    if (!Objects.equals(this.properties, other.properties)) {
      return false;
    }
    if (!Objects.equals(this.parsedMapOfValues, other.parsedMapOfValues)) {
      return false;
    }
    return true;
  }
}
