package com.esri.ads2.deserialize;

import com.esri.ads2.Entity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

/**
 * Represents a virtual tree / network of {@link Entity}s used in {@link #byName(java.lang.String)} to ultimately
 * return an {@link Entity} searched by name.
 * 
 * @see #byName(java.lang.String)
 */
public final class EntityTreeContext implements EntityContainer {

    private final Entity rootEntity;
    
    /**
     * 
     * @param rootEntity The top-level {@link Entity}.
     */
    public EntityTreeContext(Entity rootEntity) {
        this.rootEntity = Objects.requireNonNull(rootEntity);
    }

    /**
     * Returns the {@link Entity} with the given name.
     * @param name The name of the {@link Entity} to return.
     * @return The {@link Entity}; if not found, null will be returned.
     */
    @Override
    public Entity byName(String name) {
        // Entities are pushed and added to the head and tail, then popped from the head. This
        // visits the tree breadth-first, so the match nearest the root is returned.
        Deque<Entity> deque = new ArrayDeque<>();
        deque.push(rootEntity);
        while (!deque.isEmpty()) {
            Entity current = deque.pop();
            // name must not be null, or equals throws NullPointerException.
            if (name.equals(current.getName())) {
                return current;
            }
            current.getEntityRelationships().forEach(relationship -> {
                deque.add((Entity) relationship.getEntity());
            });
        }
        return null;
    }

    public Entity getRootEntity() {
        return rootEntity;
    }
}
