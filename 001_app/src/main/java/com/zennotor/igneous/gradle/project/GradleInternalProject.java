/*
 * Serializable root of the project model, holding its list of modules; toString prints that list,
 * so each module's own toString shapes the output.
 */
package com.zennotor.igneous.gradle.project;

import java.io.Serializable;
import java.util.List;

public class GradleInternalProject implements Serializable {

    private static final long serialVersionUID = -5737450996450793710L;

    public List<Module> modules;

    @Override
    public String toString() {
        return "GradleInternalProject{" +
                "modules=" + modules +
                '}';
    }

}
