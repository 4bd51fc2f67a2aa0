// Stand-in for the runtime model's Step: the base of every workflow step, with its outgoing transitions
// (nested Step.Transition). Java on purpose: the module reads name and outgoingTransitions both as
// properties and as getX() calls.
package com.drarara.mdm.runtime.model.logical.workflow;

import com.drarara.mdm.runtime.model.logical.workflow.authoring.SemQLCondition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Step {

    private final String name;
    private final List<Transition> outgoingTransitions;

    protected Step(String name, List<? extends Transition> outgoingTransitions) {
        this.name = name;
        this.outgoingTransitions = new ArrayList<>(outgoingTransitions);
    }

    /** Unique across the whole workflow, parallel branches included. */
    public @NotNull String getName() {
        return name;
    }

    /** Targets are steps of the same container (the root or the same branch). */
    public @NotNull List<Transition> getOutgoingTransitions() {
        return Collections.unmodifiableList(outgoingTransitions);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }

    /** A named transition to the step named targetStepName, taken when its condition is null or true. */
    public static class Transition {

        private final String name;
        private final String targetStepName;
        private final SemQLCondition condition;

        public Transition(String name, String targetStepName, SemQLCondition condition) {
            this.name = name;
            this.targetStepName = targetStepName;
            this.condition = condition;
        }

        public Transition(String name, String targetStepName) {
            this(name, targetStepName, null);
        }

        public @NotNull String getName() {
            return name;
        }

        public @NotNull String getTargetStepName() {
            return targetStepName;
        }

        public @Nullable SemQLCondition getCondition() {
            return condition;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + name + " -> " + targetStepName + "]";
        }
    }
}
