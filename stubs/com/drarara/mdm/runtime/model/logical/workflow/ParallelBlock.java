// Stand-in for the runtime model's ParallelBlock: a step running several branches (nested
// ParallelBlock.Branch), each its own container of steps. Java on purpose: the module reads a branch's
// name both as a property and as getName().
package com.drarara.mdm.runtime.model.logical.workflow;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParallelBlock extends Step {

    private final List<Branch> branches;

    public ParallelBlock(String name, List<? extends Transition> outgoingTransitions, List<Branch> branches) {
        super(name, outgoingTransitions);
        this.branches = new ArrayList<>(branches);
    }

    /** In merge order. */
    public @NotNull List<Branch> getBranches() {
        return Collections.unmodifiableList(branches);
    }

    /** A branch: one ParallelBranchStartEvent, its own steps and normally an EndEvent. */
    public static class Branch {

        private final String name;
        private final List<Step> steps;

        public Branch(String name, List<? extends Step> steps) {
            this.name = name;
            this.steps = new ArrayList<>(steps);
        }

        public @NotNull String getName() {
            return name;
        }

        public @NotNull List<Step> getSteps() {
            return Collections.unmodifiableList(steps);
        }

        @Override
        public String toString() {
            return "Branch[" + name + "]";
        }
    }
}
