package com.github.dorrarex.crudmodel.tree;

import java.io.Serializable;

public interface TreeNode<ID extends Serializable>{
    ID getId();
    void setId(ID id);
    ID getPid();
    void setPid(ID pid);
    int getLeft();
    void setLeft(int left);
    int getRight();
    void setRight(int right);
    int getDepth();
    void setDepth(int depth);

    // Resets this node to a root without children in the nested-set layout.
    default void initialNode()  {
        setPid(null);
        setLeft(1);
        // Right is left plus one, leaving no room for descendants.
        setRight(2);
        setDepth(1);
    }

    // A node is a descendant when its left/right range lies strictly inside this node's range.
    default boolean isMyChild(TreeNode<ID> src){
        // Strict comparison excludes the node itself; range 1..6 contains 2..3.
        return getLeft() < src.getLeft() && getRight() > src.getRight();
    }
}
