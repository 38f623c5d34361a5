/*
 * Stand-in for the platform's ModelerBase, the base of the published JAX-RS applications:
 * it publishes the classes that the subclass names in getServices().
 */
package com.lanvebex.platform.restServices;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public abstract class ModelerBase extends Application {

    public abstract Class<?>[] getServices();

    @Override
    public Set<Class<?>> getClasses() {
        return new HashSet<Class<?>>(Arrays.asList(getServices()));
    }
}
