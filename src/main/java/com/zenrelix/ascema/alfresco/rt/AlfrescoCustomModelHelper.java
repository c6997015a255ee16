/*
 * Keeps a static set of CMIS query names for the types below cmis:document, refreshed from the
 * repository in the background, so AccessAuditEntry can treat custom document types as content.
 * The constructor starts a single-thread scheduler that fetches at once and again one hour after
 * each run ends. Each fetch walks the whole type tree and replaces the set in one assignment.
 * isContentType answers false until a first fetch has completed.
 */
package com.zenrelix.ascema.alfresco.rt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.Tree;

public class AlfrescoCustomModelHelper {

  /**
   * Static, so every instance shares it and it holds whatever set was last assigned.
   */
  private static Set<String> customDocumentsTypes;
  private static Set<String> customAspects;
  Session session;
  ScheduledExecutorService executorService;

  public AlfrescoCustomModelHelper(Session session) {
    this.session = session;

    executorService = Executors.newSingleThreadScheduledExecutor();
    // With a fixed delay, each hour is counted from the end of the previous run, so fetches never
    // overlap.
    executorService.scheduleWithFixedDelay(() -> {
      try {
        customDocumentsTypes = fetchcustomDocumentsTypes();
      } catch (RuntimeException e) {
        // Keep the previous set; the next scheduled run tries again.
      }

    }, 0, 1, TimeUnit.HOURS);
  }

  public void shutdown() {
    if (executorService != null) {
      // Interrupts any fetch in progress; the last completed set remains for lookups.
      executorService.shutdownNow();
    }
  }

  private Set<String> fetchcustomDocumentsTypes() {
    Set<String> documentTypes = new HashSet<>();
    List<Tree<ObjectType>> types = this.getDescendants("cmis:document");

    for (Tree<ObjectType> t : types) {
      ObjectType obj = t.getItem();
      documentTypes.add(obj.getQueryName());
    }

    return Collections.synchronizedSet(documentTypes);
  }

  private Set<String> fetchcustomAspects() {
    Set<String> aspects = new HashSet<>();
    List<Tree<ObjectType>> types = this.getDescendants("cmis:secondary");

    for (Tree<ObjectType> t : types) {
      ObjectType obj = t.getItem();
      aspects.add(obj.getQueryName());
    }
    return Collections.synchronizedSet(aspects);
  }

  /**
   * Depth -1 requests every level. The returned top-level trees are then extended with all nested
   * children collected recursively, giving one flat list of every descendant type.
   */
  private List<Tree<ObjectType>> getDescendants(String type) {
    List<Tree<ObjectType>> types;
    types = session.getTypeDescendants(type, -1, true);

    List<Tree<ObjectType>> childTypes = new ArrayList<>();
    for (Tree<ObjectType> t : types) {
      if (!t.getChildren().isEmpty()) {
        List<Tree<ObjectType>> children = getAllChildren(t);
        childTypes.addAll(children);
      }
    }
    types.addAll(childTypes);

    return types;
  }

  /**
   * Collects depth-first: direct children first, then the descendants of each appended after them.
   */
  private List<Tree<ObjectType>> getAllChildren(Tree<ObjectType> tree) {
    List<Tree<ObjectType>> children = new ArrayList<>();
    children.addAll(tree.getChildren());
    List<Tree<ObjectType>> grandchildren = new ArrayList<>();
    for (Tree<ObjectType> child : children) {
      if (!child.getChildren().isEmpty()) {
        grandchildren.addAll(getAllChildren(child));
      }
    }
    children.addAll(grandchildren);

    return children;
  }

  public static synchronized boolean isContentType(String type) {
    if (customDocumentsTypes == null) {
      return false;
    }
    return customDocumentsTypes.contains(type);
  }

  public static synchronized boolean isAspect(String type) {
    if (customAspects == null) {
      return false;
    }
    return customAspects.contains(type);
  }
}
