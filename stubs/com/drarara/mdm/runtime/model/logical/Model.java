// Stand-in for the runtime model's plain IModel implementation: holds the model elements and looks them
// up by name.
package com.drarara.mdm.runtime.model.logical;

import com.drarara.mdm.core.domain.EntityName;
import com.drarara.mdm.runtime.model.labels.IRuntimeLabelProvider;
import com.drarara.mdm.runtime.model.logical.workflow.Workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Model implements IModel {

    private final Map<String, Workflow> workflows = new LinkedHashMap<>();
    private final List<IEntity> entities;
    private final IRuntimeLabelProvider labelProvider;
    private final List<ModelPrivGrant> modelPrivGrants;
    private final List<SqlFunction> sqlFunctions;
    private final Map<String, Application> applications = new LinkedHashMap<>();

    /** Workflows and applications are keyed by their names; a repeated name keeps the last one. */
    public Model(Collection<? extends IEntity> entities,
                 Collection<? extends Workflow> workflows,
                 Collection<Application> applications,
                 Collection<ModelPrivGrant> modelPrivGrants,
                 Collection<SqlFunction> sqlFunctions,
                 IRuntimeLabelProvider labelProvider) {
        this.entities = new ArrayList<>(entities);
        for (Workflow workflow : workflows) {
            this.workflows.put(workflow.getName(), workflow);
        }
        for (Application application : applications) {
            this.applications.put(application.getName(), application);
        }
        this.modelPrivGrants = new ArrayList<>(modelPrivGrants);
        this.sqlFunctions = new ArrayList<>(sqlFunctions);
        this.labelProvider = labelProvider;
    }

    @Override
    public Workflow getWorkflow(String name) {
        return workflows.get(name);
    }

    @Override
    public Map<String, Workflow> getWorkflows() {
        return Collections.unmodifiableMap(workflows);
    }

    @Override
    public IEntity getEntity(EntityName entityName) {
        for (IEntity entity : entities) {
            if (entity.getEntityName().equals(entityName)) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public Collection<IEntity> getEntities() {
        return Collections.unmodifiableList(entities);
    }

    @Override
    public IRuntimeLabelProvider getLabelProvider() {
        return labelProvider;
    }

    @Override
    public Collection<ModelPrivGrant> getModelPrivGrants() {
        return Collections.unmodifiableList(modelPrivGrants);
    }

    @Override
    public Collection<SqlFunction> getSqlFunctions() {
        return Collections.unmodifiableList(sqlFunctions);
    }

    @Override
    public Application getApplication(String name) {
        return applications.get(name);
    }
}
