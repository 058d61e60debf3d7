/*
 * This is the storage contract TreeManager reads and writes through. TreeManager adds nodes to
 * every list returned here, so those lists must be modifiable.
 */
package com.github.dorrarex.crudmodel.tree;

import java.io.Serializable;
import java.util.List;

public interface TreeRepository<ID extends Serializable, T extends TreeNode<ID>> {
    T getById(ID id);

    // get root or root with max right
    T getFirstByPidNullOrderByRightDesc();

    List<T> findByRightGreaterThanEqual(int right);

    List<T> findByRightGreaterThanEqualAndRightLessThanEqual(int right, int rightBound);

    List<T> findByLeftGreaterThanAndRightLessThan(int left, int right);

    List<T> findByLeftLessThanEqualAndRightGreaterThanEqual(int left, int right);

    void saveNode(T node);

    void saveAllNodes(List<T> nodes);
}
