package com.github.dorrarex.crudmodel.tree.exception;

/**
 * thrown when a node can't be moved to the target, such as into its own subtree
 */
public class MovingWrongLevelException extends RuntimeException {
    public MovingWrongLevelException(String message) {
        super(message);
    }
}
