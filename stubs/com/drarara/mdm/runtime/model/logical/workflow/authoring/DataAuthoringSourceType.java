// Stand-in for the runtime model's DataAuthoringSourceType: where workflow records are read from, each
// kind mapped to its data-access view type. Java on purpose: the module reads viewType both as a property
// and as getViewType().
package com.drarara.mdm.runtime.model.logical.workflow.authoring;

import com.drarara.mdm.core.domain.DataAccessViewType;

import org.jetbrains.annotations.NotNull;

public enum DataAuthoringSourceType {

    /** Golden records. */
    GOLDEN_DATA(DataAccessViewType.GD),

    /** Source-authoring records of a load (data sets). */
    AUTHORED_DATA(DataAccessViewType.SA4L);

    private final DataAccessViewType viewType;

    DataAuthoringSourceType(DataAccessViewType viewType) {
        this.viewType = viewType;
    }

    public @NotNull DataAccessViewType getViewType() {
        return viewType;
    }
}
