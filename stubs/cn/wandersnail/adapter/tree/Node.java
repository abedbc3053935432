// Replacement, written for this project, of Node from cn.wandersnail:adapter-android: a row of a tree list,
// with its own id, its parent's id and its depth.
package cn.wandersnail.adapter.tree;

public class Node<T extends Node<T>> {
    protected final int id;
    protected final int pId;
    protected final int level;

    public Node(int id, int pId, int level) {
        this.id = id;
        this.pId = pId;
        this.level = level;
    }
}
