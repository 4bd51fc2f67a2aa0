// Stand-in for the runtime model's application: an application of the model, whose title and logo
// appear in emails.
package com.drarara.mdm.runtime.model.logical

class Application(
    val name: String,
    val applicationTitle: String,
    val logoUrl: String? = null
)
