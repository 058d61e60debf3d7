/*
 * Checks that a nested-set tree manager keeps each node's left..right range, depth and parent
 * right as nodes are created and moved, reading the whole forest back from an in-memory repository
 * as text rows. Tests name nodes by letter: create builds them from "X<P" specs and records each
 * assigned id, while id and target turn names back into ids and move targets. Each assertion
 * compares the full forest string, so a shift in any unrelated node also fails. The fields belong
 * to the test instance, and JUnit by default makes a new instance per test method, so each test
 * starts from an empty repository.
 */
package com.github.dorrarex.crudmodel.tree;

import com.github.dorrarex.crudmodel.tree.TreeManager.Target;
import com.github.dorrarex.crudmodel.tree.example.InMemoryTreeRepository;
import com.github.dorrarex.crudmodel.tree.example.NamedNode;
import com.github.dorrarex.crudmodel.tree.exception.TreeNodeNotFoundException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.function.Executable;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TreeManagerTest {
    /**
     * A 1..14 (B 2..9 (X 3..6 (X1 4..5), Y 7..8), C 10..13 (C1 11..12)), E 15..18 (F 16..17)
     */
    private static final String[] FOREST = {"A", "E", "B<A", "X<B", "X1<X", "Y<B", "C<A", "C1<C", "F<E"};

    private final InMemoryTreeRepository repository = new InMemoryTreeRepository();
    private final TreeManager<Long, NamedNode> manager = new TreeManager<>(repository);
    /**
     * Filled only by create, from name to the id the repository assigned; a name never created
     * falls through to the default in id.
     */
    private final Map<String, Long> ids = new HashMap<>();

    @Test
    void createAppendsRootsAndLastChildren() {
        create("A", "B");
        // Each root takes the next pair of numbers after the last root: A gets 1..2 and B gets
        // 3..4, both at depth 1.
        assertEquals("A 1..2 1 -, B 3..4 1 -", forest());
        create("C<A", "D<C", "E<A");
        // A widens from 1..2 to 1..8 to hold C 2..5, D 3..4 and E 6..7, and B shifts from 3..4 to
        // 9..10 to stay after it.
        assertEquals("A 1..8 1 -, C 2..5 2 A, D 3..4 3 C, E 6..7 2 A, B 9..10 1 -", forest());
        // Z was never created, so its id falls to 99, which the repository doesn't hold.
        assertThrows(TreeNodeNotFoundException.class, () -> create("F<Z"));
        // The refused create leaves every row as it was.
        assertEquals("A 1..8 1 -, C 2..5 2 A, D 3..4 3 C, E 6..7 2 A, B 9..10 1 -", forest());
    }

    /**
     * Columns are the moved node, the kind of target, the target name (blank for root) and the
     * expected forest. In "X after C", X and X1 (four numbers) leave B, which shrinks to 2..5, and
     * land after C at 10..13; A keeps 1..14 because the subtree stays inside it.
     */
    @ParameterizedTest(name = "{0} {1} {2}")
    @CsvSource(delimiter = '|', textBlock = """
        X | after  | C | A 1..14 1 -, B 2..5 2 A, Y 3..4 3 B, C 6..9 2 A, C1 7..8 3 C, X 10..13 2 A, X1 11..12 3 X, E 15..18 1 -, F 16..17 2 E
        C | after  | X | A 1..14 1 -, B 2..13 2 A, X 3..6 3 B, X1 4..5 4 X, C 7..10 3 B, C1 8..9 4 C, Y 11..12 3 B, E 15..18 1 -, F 16..17 2 E
        X | after  | A | A 1..10 1 -, B 2..5 2 A, Y 3..4 3 B, C 6..9 2 A, C1 7..8 3 C, X 11..14 1 -, X1 12..13 2 X, E 15..18 1 -, F 16..17 2 E
        X | before | F | A 1..10 1 -, B 2..5 2 A, Y 3..4 3 B, C 6..9 2 A, C1 7..8 3 C, E 11..18 1 -, X 12..15 2 E, X1 13..14 3 X, F 16..17 2 E
        C | before | X | A 1..14 1 -, B 2..13 2 A, C 3..6 3 B, C1 4..5 4 C, X 7..10 3 B, X1 8..9 4 X, Y 11..12 3 B, E 15..18 1 -, F 16..17 2 E
        X | before | A | X 1..4 1 -, X1 2..3 2 X, A 5..14 1 -, B 6..9 2 A, Y 7..8 3 B, C 10..13 2 A, C1 11..12 3 C, E 15..18 1 -, F 16..17 2 E
        C | before | A | C 1..4 1 -, C1 2..3 2 C, A 5..14 1 -, B 6..13 2 A, X 7..10 3 B, X1 8..9 4 X, Y 11..12 3 B, E 15..18 1 -, F 16..17 2 E
        X | into   | C | A 1..14 1 -, B 2..5 2 A, Y 3..4 3 B, C 6..13 2 A, C1 7..8 3 C, X 9..12 3 C, X1 10..11 4 X, E 15..18 1 -, F 16..17 2 E
        C | into   | X | A 1..14 1 -, B 2..13 2 A, X 3..10 3 B, X1 4..5 4 X, C 6..9 4 X, C1 7..8 5 C, Y 11..12 3 B, E 15..18 1 -, F 16..17 2 E
        X | into   | A | A 1..14 1 -, B 2..5 2 A, Y 3..4 3 B, C 6..9 2 A, C1 7..8 3 C, X 10..13 2 A, X1 11..12 3 X, E 15..18 1 -, F 16..17 2 E
        X | root   |   | A 1..10 1 -, B 2..5 2 A, Y 3..4 3 B, C 6..9 2 A, C1 7..8 3 C, E 11..14 1 -, F 12..13 2 E, X 15..18 1 -, X1 16..17 2 X
        F | root   |   | A 1..14 1 -, B 2..9 2 A, X 3..6 3 B, X1 4..5 4 X, Y 7..8 3 B, C 10..13 2 A, C1 11..12 3 C, E 15..16 1 -, F 17..18 1 -
        """)
    void moveCarriesTheSubtree(String node, String kind, String target, String expected) {
        create(FOREST);
        // The whole subtree moves with the node, so the test also checks that X1 keeps its place
        // and depth under X.
        manager.move(id(node), target(kind, target));
        assertEquals(expected, forest());
    }

    /**
     * A blank exception column reaches the method as null, so that row expects the move to pass
     * and change nothing. B into B and E to root are expected to be no-ops, B after X1 targets B's
     * own subtree, and Z is an unknown name.
     */
    @ParameterizedTest(name = "{0} {1} {2}")
    @CsvSource(delimiter = '|', textBlock = """
        B | into   | B  |
        E | root   |    |
        B | after  | X1 | MovingWrongLevelException
        Z | into   | A  | TreeNodeNotFoundException
        B | before | Z  | TreeNodeNotFoundException
        """)
    void refusalsLeaveTheForestAsItWas(String node, String kind, String target, String exception) {
        create(FOREST);
        var before = forest();
        Executable move = () -> manager.move(id(node), target(kind, target));
        if (exception == null) {
            assertDoesNotThrow(move);
        } else {
            // RuntimeException accepts every subclass, so the thrown type is compared by its
            // simple name against the text in the CSV row.
            assertEquals(exception, assertThrows(RuntimeException.class, move).getClass().getSimpleName());
        }
        // Every row, both the ones that throw and the ones that pass, must leave the forest
        // exactly as snapshotted.
        assertEquals(before, forest());
    }

    /**
     * Creates the nodes in order; "X<P" makes X the last child of P.
     */
    private void create(String... specs) {
        for (var spec : specs) {
            // "X1<X" gives ["X1", "X"], while "A" gives ["A"], so the null pid below makes A a
            // root.
            var parts = spec.split("<");
            var node = new NamedNode(parts[0], parts.length > 1 ? id(parts[1]) : null);
            // A repeated name would overwrite the earlier id in the map.
            ids.put(parts[0], manager.create(node).getId());
        }
    }

    /**
     * An unknown name stands for an id that the repository doesn't hold.
     */
    private Long id(String name) {
        return ids.getOrDefault(name, 99L);
    }

    private Target<Long> target(String kind, String name) {
        return switch (kind) {
            case "after" -> Target.buildWithPreviousId(id(name));
            case "before" -> Target.buildWithNextId(id(name));
            case "into" -> Target.buildWithPid(id(name));
            // Covers "root" and any other kind; the target name is ignored.
            default -> Target.buildWithRoot();
        };
    }

    private String forest() {
        return String.join(", ", repository.rows());
    }
}
