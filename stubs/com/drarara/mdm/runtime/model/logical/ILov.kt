// Stand-in for the runtime model's ILov: a list of values constraining an attribute. Only used as a type.
package com.drarara.mdm.runtime.model.logical

interface ILov
