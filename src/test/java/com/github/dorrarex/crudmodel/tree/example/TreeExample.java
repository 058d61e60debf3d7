/*
 * Runs the manager on an in-memory repository as a demonstration. It builds Books and Music as
 * roots with two children each, then moves nodes by previous sibling, next sibling, new parent and
 * to root. After each step it prints the saved rows.
 */
package com.github.dorrarex.crudmodel.tree.example;

import com.github.dorrarex.crudmodel.tree.TreeManager;
import com.github.dorrarex.crudmodel.tree.TreeManager.Target;

/**
 * Builds a small forest, makes one move of each kind and prints every node after each step.
 */
public class TreeExample {
    public static void main(String[] args) {
        var repository = new InMemoryTreeRepository();
        var manager = new TreeManager<Long, NamedNode>(repository);

        var books = manager.create(new NamedNode("Books", null));
        var music = manager.create(new NamedNode("Music", null));
        // Children are appended as last children, so Novels comes before Poems.
        var novels = manager.create(new NamedNode("Novels", books.getId()));
        var poems = manager.create(new NamedNode("Poems", books.getId()));
        var jazz = manager.create(new NamedNode("Jazz", music.getId()));
        var rock = manager.create(new NamedNode("Rock", music.getId()));
        print("created", repository);

        // Puts Novels after its sibling Poems, swapping their order under Books.
        manager.move(novels.getId(), Target.buildWithPreviousId(poems.getId()));
        print("Novels after Poems", repository);
        // Puts Rock before Jazz under Music.
        manager.move(rock.getId(), Target.buildWithNextId(jazz.getId()));
        print("Rock before Jazz", repository);
        // The tests expect a move into a parent to append the node as its last child, here after
        // Jazz.
        manager.move(poems.getId(), Target.buildWithPid(music.getId()));
        print("Poems into Music", repository);
        // Jazz leaves Music and becomes the last root.
        manager.move(jazz.getId(), Target.buildWithRoot());
        print("Jazz to the last root", repository);
    }

    private static void print(String step, InMemoryTreeRepository repository) {
        System.out.println(step + " (name left..right depth parent):");
        repository.rows().forEach(row -> System.out.println("  " + row));
    }
}
