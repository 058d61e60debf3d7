/*
 * Implements the tree repository over two maps: live instances handed to callers, and copies taken
 * at each save. Every finder filters and sorts on the saved copies but returns the live instances.
 * Changes made through setters therefore stay invisible to queries until saveNode runs again. Ids
 * come from a counter that saveNode assigns to new nodes.
 */
package com.github.dorrarex.crudmodel.tree.example;

import com.github.dorrarex.crudmodel.tree.TreeRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Keeps nodes in memory as a persistence context does: every finder answers from the values as
 * they were last saved, and hands back the same instance for the same id.
 */
public class InMemoryTreeRepository implements TreeRepository<Long, NamedNode> {
    /**
     * Live objects by id; the manager mutates these directly.
     */
    private final Map<Long, NamedNode> instances = new HashMap<>();
    /**
     * Snapshots by id, refreshed only by saveNode.
     */
    private final Map<Long, NamedNode> saved = new HashMap<>();
    /**
     * Ids start at 1 and go up by one for each new node.
     */
    private long nextId = 1;

    @Override
    public NamedNode getById(Long id) {
        return instances.get(id);
    }

    @Override
    public NamedNode getFirstByPidNullOrderByRightDesc() {
        var roots = find(node -> node.getPid() == null);
        // Roots come in left order, so this is the last root. With non-overlapping root ranges,
        // that root also has the greatest right. The result is null when no root is saved.
        return roots.isEmpty() ? null : roots.get(roots.size() - 1);
    }

    @Override
    public List<NamedNode> findByRightGreaterThanEqual(int right) {
        return find(node -> node.getRight() >= right);
    }

    @Override
    public List<NamedNode> findByRightGreaterThanEqualAndRightLessThanEqual(int right, int rightBound) {
        return find(node -> node.getRight() >= right && node.getRight() <= rightBound);
    }

    @Override
    public List<NamedNode> findByLeftGreaterThanAndRightLessThan(int left, int right) {
        return find(node -> node.getLeft() > left && node.getRight() < right);
    }

    @Override
    public List<NamedNode> findByLeftLessThanEqualAndRightGreaterThanEqual(int left, int right) {
        return find(node -> node.getLeft() <= left && node.getRight() >= right);
    }

    @Override
    public void saveNode(NamedNode node) {
        // A null id marks a node never saved before.
        if (node.getId() == null) {
            node.setId(nextId++);
        }
        instances.put(node.getId(), node);
        // The snapshot is a copy, so later setter calls on the instance don't reach the finders or
        // rows.
        saved.put(node.getId(), node.copy());
    }

    @Override
    public void saveAllNodes(List<NamedNode> nodes) {
        nodes.forEach(this::saveNode);
    }

    /**
     * Every node as last saved, ordered by left: name, left..right, depth and the parent's name
     * (- for a root).
     */
    public List<String> rows() {
        // The parent's name is looked up among the saved copies, so rows show the state as of the
        // last save.
        return sortedSaved().stream()
            .map(node -> node.getName() + " " + node.getLeft() + ".." + node.getRight() + " " + node.getDepth() + " "
                + (node.getPid() == null ? "-" : saved.get(node.getPid()).getName()))
            .collect(Collectors.toList());
    }

    /**
     * Returns a fresh mutable list in left order, holding the live instance for each matching
     * snapshot.
     */
    private List<NamedNode> find(Predicate<NamedNode> onSavedValues) {
        return sortedSaved().stream()
            .filter(onSavedValues)
            .map(node -> instances.get(node.getId()))
            .collect(Collectors.toCollection(ArrayList::new));
    }

    private List<NamedNode> sortedSaved() {
        return saved.values().stream()
            .sorted(Comparator.comparingInt(NamedNode::getLeft))
            .collect(Collectors.toList());
    }
}
