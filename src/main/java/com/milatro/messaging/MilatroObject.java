/*
 * Base class that gives each instance a fresh random UUID string as its id.
 */
package com.milatro.messaging;

import java.util.UUID;

public abstract class MilatroObject {
    public String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }
}
