package com.github.dorrarex.crudmodel.tree.exception;

/**
 * thrown when the repository holds no node with the given id
 */
public class TreeNodeNotFoundException extends RuntimeException {
    public TreeNodeNotFoundException(String message) {
        super(message);
    }
}
