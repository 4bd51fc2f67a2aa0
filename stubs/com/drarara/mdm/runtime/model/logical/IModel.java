// Stand-in for the runtime model's IModel: the logical model of one data location (entities, workflows,
// applications, privilege grants, SQL functions and labels). Java on purpose: the module reads several
// members both as properties and as getX() calls.
package com.drarara.mdm.runtime.model.logical;

import com.drarara.mdm.core.domain.EntityName;
import com.drarara.mdm.runtime.model.labels.IRuntimeLabelProvider;
import com.drarara.mdm.runtime.model.logical.workflow.Workflow;

import java.util.Collection;
import java.util.Map;

public interface IModel {

    /** The workflow of that name, or null when the model has none. */
    Workflow getWorkflow(String name);

    /** The workflows keyed by name. */
    Map<String, Workflow> getWorkflows();

    /** The entity of that name, or null when the model has none. */
    IEntity getEntity(EntityName entityName);

    Collection<IEntity> getEntities();

    IRuntimeLabelProvider getLabelProvider();

    Collection<ModelPrivGrant> getModelPrivGrants();

    Collection<SqlFunction> getSqlFunctions();

    /** The application of that name, or null when the model has none. */
    Application getApplication(String name);
}
