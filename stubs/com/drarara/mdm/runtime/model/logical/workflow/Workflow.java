// Stand-in for the runtime model's Workflow: the base of the model's workflows, a named container of
// steps. Java on purpose: the module reads allSteps both as a property and as getAllSteps().
package com.drarara.mdm.runtime.model.logical.workflow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Workflow {

    private final String name;
    private final List<Step> steps;
    private final String workflowAdminRole;

    protected Workflow(String name, List<? extends Step> steps, String workflowAdminRole) {
        this.name = name;
        this.steps = new ArrayList<>(steps);
        this.workflowAdminRole = workflowAdminRole;
    }

    public @NotNull String getName() {
        return name;
    }

    /** The steps of the root container only. */
    public @NotNull List<Step> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    /** The role administering this workflow, or null. */
    public @Nullable String getWorkflowAdminRole() {
        return workflowAdminRole;
    }

    /**
     * The root steps followed, recursively, by the steps of every parallel-block branch (the same
     * instances).
     */
    public @NotNull List<Step> getAllSteps() {
        List<Step> allSteps = new ArrayList<>();
        collectSteps(steps, allSteps);
        return allSteps;
    }

    private static void collectSteps(List<Step> containerSteps, List<Step> allSteps) {
        allSteps.addAll(containerSteps);
        for (Step step : containerSteps) {
            if (step instanceof ParallelBlock) {
                for (ParallelBlock.Branch branch : ((ParallelBlock) step).getBranches()) {
                    collectSteps(branch.getSteps(), allSteps);
                }
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
