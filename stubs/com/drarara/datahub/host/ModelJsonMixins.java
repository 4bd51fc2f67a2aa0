// Part of the host stand-in: the Jackson mix-ins that let LogicalModelJsonReader create the Java model
// stand-in classes, and the step and startup-context kinds of the model JSON ("type").
package com.drarara.datahub.host;

import com.drarara.mdm.runtime.model.logical.workflow.BatchCompletionStartupContextDefinition;
import com.drarara.mdm.runtime.model.logical.workflow.CallDatabaseProcedureAutomation;
import com.drarara.mdm.runtime.model.logical.workflow.DeleteAutomation;
import com.drarara.mdm.runtime.model.logical.workflow.EmailAutomation;
import com.drarara.mdm.runtime.model.logical.workflow.EndEvent;
import com.drarara.mdm.runtime.model.logical.workflow.ManualStartupContextDefinition;
import com.drarara.mdm.runtime.model.logical.workflow.ParallelBlock;
import com.drarara.mdm.runtime.model.logical.workflow.ParallelBranchStartEvent;
import com.drarara.mdm.runtime.model.logical.workflow.Router;
import com.drarara.mdm.runtime.model.logical.workflow.SetWorkflowMetadataAutomation;
import com.drarara.mdm.runtime.model.logical.workflow.Step;
import com.drarara.mdm.runtime.model.logical.workflow.SubmitAutomation;
import com.drarara.mdm.runtime.model.logical.workflow.UserTask;
import com.drarara.mdm.runtime.model.logical.workflow.UserTaskTransition;
import com.drarara.mdm.runtime.model.logical.workflow.WorkflowStartEvent;
import com.drarara.mdm.runtime.model.logical.workflow.authoring.SemQLCondition;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

final class ModelJsonMixins {

    private ModelJsonMixins() {
    }

    /** Steps name their kind in "type". */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = WorkflowStartEvent.class, name = "start"),
            @JsonSubTypes.Type(value = ParallelBranchStartEvent.class, name = "branchStart"),
            @JsonSubTypes.Type(value = EndEvent.class, name = "end"),
            @JsonSubTypes.Type(value = UserTask.class, name = "userTask"),
            @JsonSubTypes.Type(value = Router.class, name = "router"),
            @JsonSubTypes.Type(value = SubmitAutomation.class, name = "submit"),
            @JsonSubTypes.Type(value = EmailAutomation.class, name = "email"),
            @JsonSubTypes.Type(value = DeleteAutomation.class, name = "delete"),
            @JsonSubTypes.Type(value = SetWorkflowMetadataAutomation.class, name = "setMetadata"),
            @JsonSubTypes.Type(value = CallDatabaseProcedureAutomation.class, name = "callProcedure"),
            @JsonSubTypes.Type(value = ParallelBlock.class, name = "parallelBlock")
    })
    abstract static class StepMixin {
    }

    /** A transition without "type" is a plain transition; user tasks use "userTaskTransition". */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = Step.Transition.class)
    @JsonSubTypes({
            @JsonSubTypes.Type(value = UserTaskTransition.class, name = "userTaskTransition")
    })
    abstract static class TransitionMixin {

        @JsonCreator
        TransitionMixin(@JsonProperty("name") String name,
                        @JsonProperty("targetStepName") String targetStepName,
                        @JsonProperty("condition") SemQLCondition condition) {
        }
    }

    abstract static class ParallelBlockMixin {

        @JsonCreator
        ParallelBlockMixin(@JsonProperty("name") String name,
                           @JsonProperty("outgoingTransitions") List<? extends Step.Transition> outgoingTransitions,
                           @JsonProperty("branches") List<ParallelBlock.Branch> branches) {
        }
    }

    abstract static class BranchMixin {

        @JsonCreator
        BranchMixin(@JsonProperty("name") String name, @JsonProperty("steps") List<? extends Step> steps) {
        }
    }

    /** Startup contexts name their kind in "type". */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = ManualStartupContextDefinition.StartFromNothingStartupContextDefinition.class, name = "fromNothing"),
            @JsonSubTypes.Type(value = ManualStartupContextDefinition.StartFromSelectionStartupContextDefinition.class, name = "fromSelection"),
            @JsonSubTypes.Type(value = ManualStartupContextDefinition.StartFromParentStartupContextDefinition.class, name = "fromParent"),
            @JsonSubTypes.Type(value = BatchCompletionStartupContextDefinition.class, name = "onBatchCompletion")
    })
    abstract static class StartupContextDefinitionMixin {
    }
}
