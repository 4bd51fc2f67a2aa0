// Stand-in for the data hub's DataLocationAdminService: lists the data locations and tells whether
// each is ready and whether its model has workflows. A Java interface, because the module reads the
// names both as a property and with the getter.
package com.drarara.mdm.datahub.admin;

import com.drarara.mdm.core.domain.DataLocationName;

import java.util.Collection;

public interface DataLocationAdminService {

    Collection<DataLocationName> getDataLocationNames();

    boolean isReady(DataLocationName dataLocationName);

    boolean modelHasWorkflows(DataLocationName dataLocationName);
}
