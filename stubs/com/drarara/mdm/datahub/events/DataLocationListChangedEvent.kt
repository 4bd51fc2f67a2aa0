// Stand-in for the data hub's DataLocationListChangedEvent: the set of data locations has changed.
package com.drarara.mdm.datahub.events

class DataLocationListChangedEvent
