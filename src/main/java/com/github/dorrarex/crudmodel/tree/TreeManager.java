package com.github.dorrarex.crudmodel.tree;

import com.github.dorrarex.crudmodel.tree.exception.MovingWrongLevelException;
import com.github.dorrarex.crudmodel.tree.exception.TreeNodeNotFoundException;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * a class to create and move node in a tree
 */
public class TreeManager<ID extends Serializable, T extends TreeNode<ID>> {

    /**
     * Positions are nested-set bounds: a node's descendants lie strictly between its left and
     * right, and roots follow one another from left to right.
     */
    private final TreeRepository<ID, T> repository;

    public TreeManager(TreeRepository<ID, T> repository) {
        this.repository = repository;
    }

    /**
     * A child is appended as the parent's last child. It takes the parent's old right, and every
     * node whose right is at or after that point widens by 2. Example: parent 1..2 gives child
     * 2..3 and parent 1..4.
     */
    public T create(T node) {
        var rootWithMaxRight = repository.getFirstByPidNullOrderByRightDesc();
        if (node.getPid() != null) { // the most normal situation
            var target = getById(node.getPid());
            node.setLeft(target.getRight());
            node.setRight(node.getLeft() + 1);
            node.setDepth(target.getDepth() + 1);

            var effectNodes = repository.findByRightGreaterThanEqual(target.getRight());
            // The upper bound is the largest root right, so every fetched node gets +2 on its
            // right. Only nodes starting after the new node also get +2 on their left, which
            // widens the parent and its ancestors.
            prepareEffectedNodes(node.getRight(), rootWithMaxRight.getRight(), 2, effectNodes);
            effectNodes.add(node);
            repository.saveAllNodes(effectNodes);
        } else { // create a root after the last one
            if (rootWithMaxRight == null) { // first one
                node.initialNode();
                repository.saveNode(node);
                return node;
            }

            // A new root goes after the last root: a last right of 10 gives 11..12.
            node.setLeft(rootWithMaxRight.getRight() + 1);
            node.setRight(node.getLeft() + 1);
            node.setDepth(1);
            repository.saveNode(node);
        }
        return node;
    }

    /**
     * Moves a node with its subtree beside, into or out of the target. Every position is computed
     * on fetched nodes and written in one saveAllNodes call at the end.
     */
    public T move(ID nodeId, Target<ID> target) {
        Objects.requireNonNull(nodeId);
        Objects.requireNonNull(target);
        T targetNode;
        if (target.getTargetId() == null) { // move to root
            // A null target id stands for the last root, the one with the largest right.
            targetNode = repository.getFirstByPidNullOrderByRightDesc();
        } else {
            targetNode = getById(target.getTargetId());
        }
        var node = getById(nodeId);
        TargetModel targetModel = target.getModel();
        // Moving a node onto itself changes nothing.
        if (targetNode.getId().equals(nodeId)) {
            return node;
        }

        if (node.isMyChild(targetNode)) {
            throw new MovingWrongLevelException("no sense when node is target's father");
        }

        // Throws when the target lies inside the node or the two ranges are neither disjoint nor
        // nested.
        MovingModel movingModel = MovingModel.getMovingModel(targetNode.getLeft(), targetNode.getRight(), node.getLeft(), node.getRight(), targetModel);
        // Example: node 5..6 gives difference 1 and finalDifference 2, the width of the subtree
        // that leaves one place and opens up in another.
        final int difference = node.getRight() - node.getLeft();
        final int finalDifference = difference + 1;
        int nodeLeft = node.getLeft();
        int nodeRight = node.getRight();
        int targetLeft = targetNode.getLeft();
        int targetRight = targetNode.getRight();
        List<T> effectNodes;
        List<T> targetNodeAndChildren;
        List<T> nodeAndChildren;
        switch (movingModel) {
            case FRONT_TO_BACK -> {
                // Fetches nodes that start before the target and end after the node: nodes in the
                // gap and ancestors with a bound in it. Neither the node nor the target is
                // included.
                effectNodes = repository.findByLeftLessThanEqualAndRightGreaterThanEqual(targetLeft - 1, nodeRight + 1);
                // Must run before prepareNode, because updateNode positions the node from the
                // target's already shifted bounds.
                targetNodeAndChildren = prepareTargetNode(targetNode, targetModel.leftShouldUpdate(movingModel), targetModel.rightShouldUpdate(movingModel), -finalDifference);
                nodeAndChildren = prepareNode(node, targetNode, targetModel, movingModel, difference);
                // Closing the hole left by the node pulls every bound between the node and the
                // target back by the width.
                prepareEffectedNodes(nodeRight + 1, targetLeft - 1, -finalDifference, effectNodes);
            }

            case BACK_TO_FRONT -> {
                effectNodes = repository.findByLeftLessThanEqualAndRightGreaterThanEqual(nodeLeft - 1, targetRight
                    + 1);
                targetNodeAndChildren = prepareTargetNode(targetNode, targetModel.leftShouldUpdate(movingModel), targetModel.rightShouldUpdate(movingModel), finalDifference);
                nodeAndChildren = prepareNode(node, targetNode, targetModel, movingModel, difference);
                // Opening room before the node's old place pushes every bound between the target
                // and the node forward by the width.
                prepareEffectedNodes(targetRight + 1, nodeLeft - 1, finalDifference, effectNodes);
            }

            case SAME_SUB_TREE -> {
                if (targetModel == TargetModel.PREVIOUS) {
                    effectNodes =
                        repository.findByRightGreaterThanEqualAndRightLessThanEqual(nodeRight + 1, targetRight - 1);
                    // The node leaves its ancestor to follow it. The ancestor's right shrinks by
                    // the width and its children keep their positions. Example: target 1..10 and
                    // node 3..4 give target 1..8 and node 9..10.
                    targetNodeAndChildren = prepareTargetNode(targetNode, false, true, -finalDifference);
                    nodeAndChildren = prepareNode(node, targetNode, targetModel, movingModel, difference);
                    prepareEffectedNodes(nodeLeft + 1, targetRight - 1, -finalDifference, effectNodes);
                } else if (targetModel == TargetModel.NEXT) {
                    // Fetches the target, its ancestors (whose bounds stay) and the nodes inside it
                    // that start before the node.
                    effectNodes = repository.findByLeftLessThanEqualAndRightGreaterThanEqual(nodeLeft - 1, targetLeft);
                    // The node goes before its ancestor. Every bound from the target's left up to
                    // the node's left shifts forward by the width, while bounds from the node's
                    // right on stay. Must run before prepareNode, which reads the target's new left.
                    prepareEffectedNodes(targetLeft, nodeLeft - 1, finalDifference, effectNodes);
                    targetNodeAndChildren = Collections.emptyList();
                    nodeAndChildren = prepareNode(node, targetNode, targetModel, movingModel, difference);
                } else {
                    // The node becomes the ancestor's last child, and the target keeps its bounds.
                    effectNodes =
                        repository.findByRightGreaterThanEqualAndRightLessThanEqual(nodeRight + 1, targetRight - 1);
                    targetNodeAndChildren = Collections.singletonList(targetNode);
                    nodeAndChildren = prepareNode(node, targetNode, targetModel, movingModel, difference);
                    // Bounds from the node's right up to the target's right move back by the
                    // width. Example: target 1..8, node 2..3 and B 4..7 give B 2..5 and node 6..7.
                    prepareEffectedNodes(nodeRight, targetRight, -finalDifference, effectNodes);
                }
            }

            case ROOT -> {
                effectNodes =
                    repository.findByRightGreaterThanEqualAndRightLessThanEqual(nodeRight + 1, targetRight - 1);
                // The last root shrinks by the width. Its left moves only when the node came from
                // an earlier root. Example: roots 1..4 holding node 2..3, and 5..6, end as 1..2,
                // 3..4 and node 5..6.
                targetNode.setRight(targetNode.getRight() - finalDifference);
                if (node.getLeft() < targetNode.getLeft()) {
                    targetNode.setLeft(targetNode.getLeft() - finalDifference);
                }
                // Children of the last root are not moved here; those after the node are already
                // in effectNodes.
                targetNodeAndChildren = Collections.singletonList(targetNode);
                nodeAndChildren = prepareNode(node, targetNode, targetModel, movingModel, difference);
                prepareEffectedNodes(nodeRight + 1, targetRight - 1, -finalDifference, effectNodes);
            }

            // won't change node and target if there are wrong situation
            default -> {
                return node;
            }
        }

        // Everything is saved together, after every position has been computed from the values
        // stored before the move.
        effectNodes.addAll(targetNodeAndChildren);
        effectNodes.addAll(nodeAndChildren);
        repository.saveAllNodes(effectNodes);
        return node;
    }

    private T getById(ID id) {
        var node = repository.getById(id);
        if (node == null) {
            throw new TreeNodeNotFoundException("doesn't found node which id is " + id);
        }
        return node;
    }

    /**
     * Origin bounds are captured first, because updateNode overwrites them and prepareChildren
     * must query the stored range. Children then shift by the node's offset and depth change.
     */
    private List<T> prepareNode(T node, T target, TargetModel targetModel, MovingModel movingModel, int difference) {
        int originLeft = node.getLeft();
        int originRight = node.getRight();
        int originDepth = node.getDepth();
        targetModel.updateNode(movingModel, node, target, difference);
        List<T> nodes = prepareChildren(originLeft, originRight, originDepth, node.getLeft(), node.getDepth());
        nodes.add(node);
        return nodes;
    }

    /**
     * With neither flag set, the target is returned alone and its children are not fetched. With
     * only the right flag, newLeft equals originLeft, so children are fetched but unchanged.
     */
    private List<T> prepareTargetNode(T target, boolean leftShouldUpdate, boolean rightShouldUpdate,
        final int finalDifference) {
        int originLeft = target.getLeft();
        int originRight = target.getRight();
        int originDepth = target.getDepth();
        if (leftShouldUpdate) {
            target.setLeft(target.getLeft() + finalDifference);
        }
        if (rightShouldUpdate) {
            target.setRight(target.getRight() + finalDifference);
        }
        if (leftShouldUpdate || rightShouldUpdate) {
            List<T> nodes = prepareChildren(originLeft, originRight, originDepth, target.getLeft(), target.getDepth());
            nodes.add(target);
            return nodes;
        } else {
            return Collections.singletonList(target);
        }
    }

    private List<T> prepareChildren(int originLeft, int originRight, int originDepth, int newLeft, int newDepth) {
        // Strict bounds exclude the node itself and return all its descendants at any depth.
        List<T> children = repository.findByLeftGreaterThanAndRightLessThan(originLeft, originRight);
        // Example: origin 5..8 moved to left 2 gives changeValue -3, so a child 6..7 becomes 3..4.
        int changeValue = newLeft - originLeft;
        int changeDepth = newDepth - originDepth;
        for (var child : children) {
            child.setLeft(child.getLeft() + changeValue);
            child.setRight(child.getRight() + changeValue);
            child.setDepth(child.getDepth() + changeDepth);
        }
        return children;
    }

    /**
     * Left and right are tested separately. A node inside the bounds shifts whole, while an
     * ancestor straddling one bound moves only that end and so grows or shrinks by difference.
     */
    private void prepareEffectedNodes(int leftBound, int rightBound, int difference, List<T> nodes) {
        if (nodes.isEmpty()) {
            return;
        }
        for (var node : nodes) {
            if (node.getLeft() >= leftBound) {
                node.setLeft(node.getLeft() + difference);
            }
            if (node.getRight() <= rightBound) {
                node.setRight(node.getRight() + difference);
            }
        }
    }

    /**
     * relative position of the moving node and the target
     */
    enum MovingModel {
        FRONT_TO_BACK,
        SAME_SUB_TREE,
        BACK_TO_FRONT,
        ROOT;
        /**
         * Compares stored ranges: the target after the node, before it, or strictly enclosing it.
         * ROOT moves skip the range test.
         */
        public static MovingModel getMovingModel(int targetLeft, int targetRight, int nodeLeft, int nodeRight,
            TargetModel targetModel) {
            if (targetModel == TargetModel.ROOT) {
                return ROOT;
            } else if (targetLeft > nodeRight) {
                return FRONT_TO_BACK;
            } else if (targetRight < nodeLeft) {
                return BACK_TO_FRONT;
            } else if (nodeLeft > targetLeft && nodeRight < targetRight) {
                return SAME_SUB_TREE;
            } else {
                throw new MovingWrongLevelException("should happen here, [targetLeft=" + targetLeft + ", targetRight="
                    + targetRight +
                    ", nodeLeft=" + nodeLeft + ", nodeRight=" + nodeRight + ", targetModel=" + targetModel.name());
            }
        }
    }

    /**
     * handling target update left and right
     */
    enum TargetModel {
        PREVIOUS {
            // When the node came from before, closing its hole shifts the whole target back by the
            // width.
            @Override
            public boolean leftShouldUpdate(MovingModel movingModel) {
                return movingModel == MovingModel.FRONT_TO_BACK;
            }

            @Override
            public boolean rightShouldUpdate(MovingModel movingModel) {
                return movingModel == MovingModel.FRONT_TO_BACK;
            }

            // place the node right after the target, as its sibling
            @Override
            public <ID extends Serializable, T extends TreeNode<ID>> void updateNode(MovingModel movingModel, T node,
                T target, int difference) {
                // Example: target 3..6 at depth 2 and difference 1 give node 7..8 at depth 2.
                node.setLeft(target.getRight() + 1);
                node.setRight(node.getLeft() + difference);
                node.setDepth(target.getDepth());
                node.setPid(target.getPid());
            }
        },
        NEXT {
            // When the node comes from after, the target and its subtree shift forward to make
            // room before it.
            @Override
            public boolean leftShouldUpdate(MovingModel movingModel) {
                return movingModel == MovingModel.BACK_TO_FRONT;
            }

            @Override
            public boolean rightShouldUpdate(MovingModel movingModel) {
                return movingModel == MovingModel.BACK_TO_FRONT;
            }

            // place the node right before the target, as its sibling
            @Override
            public <ID extends Serializable, T extends TreeNode<ID>> void updateNode(MovingModel movingModel, T node,
                T target, int difference) {
                // Example: target left 5 and difference 1 give node 3..4.
                node.setRight(target.getLeft() - 1);
                node.setLeft(node.getRight() - Math.abs(difference));
                node.setDepth(target.getDepth());
                node.setPid(target.getPid());
            }
        },
        PID {
            // Coming from before, the target's left drops with the closed hole while its right
            // already covers the node. Coming from after, its right grows by the width to hold the
            // node.
            @Override
            public boolean leftShouldUpdate(MovingModel movingModel) {
                return movingModel == MovingModel.FRONT_TO_BACK;
            }

            @Override
            public boolean rightShouldUpdate(MovingModel movingModel) {
                return movingModel == MovingModel.BACK_TO_FRONT;
            }

            // place the node as the target's last child
            @Override
            public <ID extends Serializable, T extends TreeNode<ID>> void updateNode(MovingModel movingModel, T node,
                T target, int difference) {
                if (MovingModel.BACK_TO_FRONT == movingModel) {
                    // The target's right is already widened here. Example: target 1..4 after
                    // widening and difference 1 give node 2..3.
                    node.setLeft(target.getRight() - difference - 1);
                    node.setRight(node.getLeft() + difference);
                    node.setPid(target.getId());
                    node.setDepth(target.getDepth() + 1);
                } else {
                    // The target's right is unchanged in these cases, so the node takes the slot
                    // just inside it.
                    node.setRight(target.getRight() - 1);
                    node.setLeft(node.getRight() - Math.abs(difference));
                    node.setPid(target.getId());
                    node.setDepth(target.getDepth() + 1);
                }
            }
        },
        ROOT {
            @Override
            public <ID extends Serializable, T extends TreeNode<ID>> void updateNode(MovingModel movingModel, T node,
                T target, int difference) {
                // The target is the last root, already shrunk by the width, so the node lands
                // right after it.
                node.setLeft(target.getRight() + 1);
                node.setRight(node.getLeft() + difference);
                node.setDepth(1); // depth must start at 1
                node.setPid(null);
            }
        };

        /**
         * By default the target's bounds are not shifted; ROOT relies on this.
         */
        public boolean leftShouldUpdate(MovingModel movingModel) {
            return false;
        }

        public boolean rightShouldUpdate(MovingModel movingModel) {
            return false;
        }

        public <ID extends Serializable, T extends TreeNode<ID>> void updateNode(MovingModel movingModel, T node,
            T target, int difference) {
        }
    }

    public static class Target<ID extends Serializable> {
        private final ID targetId;
        private final TargetModel model;

        public Target(ID targetId, TargetModel model) {
            this.targetId = targetId;
            this.model = model;
        }

        public static <ID extends Serializable> Target<ID> buildWithPreviousId(ID previousId) {
            Objects.requireNonNull(previousId);
            return new Target<>(previousId, TargetModel.PREVIOUS);
        }

        public static <ID extends Serializable> Target<ID> buildWithNextId(ID nextId) {
            Objects.requireNonNull(nextId);
            return new Target<>(nextId, TargetModel.NEXT);
        }

        public static <ID extends Serializable> Target<ID> buildWithPid(ID pid) {
            Objects.requireNonNull(pid);
            return new Target<>(pid, TargetModel.PID);
        }

        /**
         * This is the only builder with a null id; move reads it as the last root.
         */
        public static <ID extends Serializable> Target<ID> buildWithRoot() {
            return new Target<>(null, TargetModel.ROOT);
        }

        public ID getTargetId() {
            return targetId;
        }

        public TargetModel getModel() {
            return model;
        }
    }
}
