/*
 * Holds a forest of Aspect values tagged with a host name: the tree keeps a list of root Nodes,
 * and each Node keeps one Aspect and its own list of child Nodes. Building goes top-down, because
 * addRootNode and addChild both return the node they create so the caller can attach children
 * under it.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.alfresco;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AspectTree implements Serializable
{
  private static final long serialVersionUID = 1L;
  private final List<Node> roots;
  private final String hostname;

  public AspectTree()
  {
    this.hostname = "";
    this.roots = new ArrayList<>();
  }

  public AspectTree(String host)
  {
    this.hostname = host;
    this.roots = new ArrayList<>();
  }

  public Node addRootNode(Aspect aspect)
  {
    var ret = new Node(aspect);
    roots.add(ret);
    return ret;
  }

  public List<Node> getRoots()
  {
    // Returns the tree's own list rather than a copy, so changes made to it change the tree.
    return roots;
  }

  public String getHostname()
  {
    return hostname;
  }

  public static class Node implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private Aspect data;
    private List<Node> children;

    public Node()
    {
      this.children = new ArrayList<>();
    }

    public Node(Aspect aspect)
    {
      this.data = aspect;
      this.children = new ArrayList<>();
    }

    public Node addChild(Aspect aspect)
    {
      var ret = new Node(aspect);
      children.add(ret);
      return ret;
    }

    public Aspect getData()
    {
      return data;
    }

    public List<Node> getChildren()
    {
      return children;
    }
  }
}
