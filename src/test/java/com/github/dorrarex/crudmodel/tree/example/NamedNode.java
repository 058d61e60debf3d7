/*
 * Gives a named node for the tree's tests and example, with an id, parent id, left and right
 * bounds and depth. The repository and manager read and set these fields through setters, and copy
 * makes the snapshot the repository keeps at each save.
 */
package com.github.dorrarex.crudmodel.tree.example;

import com.github.dorrarex.crudmodel.tree.TreeNode;

/**
 * a tree node with a name, as a caller's entity would be
 */
public class NamedNode implements TreeNode<Long> {
    private final String name;
    private Long id;
    private Long pid;
    private int left;
    private int right;
    private int depth;

    /**
     * Id, left, right and depth stay null or 0 until the repository and manager set them.
     */
    public NamedNode(String name, Long pid) {
        this.name = name;
        this.pid = pid;
    }

    /**
     * Copies every field, so the snapshot no longer follows changes made through the setters.
     */
    public NamedNode copy() {
        var copy = new NamedNode(name, pid);
        copy.id = id;
        copy.left = left;
        copy.right = right;
        copy.depth = depth;
        return copy;
    }

    public String getName() {
        return name;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getPid() {
        return pid;
    }

    @Override
    public void setPid(Long pid) {
        this.pid = pid;
    }

    @Override
    public int getLeft() {
        return left;
    }

    @Override
    public void setLeft(int left) {
        this.left = left;
    }

    @Override
    public int getRight() {
        return right;
    }

    @Override
    public void setRight(int right) {
        this.right = right;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public void setDepth(int depth) {
        this.depth = depth;
    }
}
