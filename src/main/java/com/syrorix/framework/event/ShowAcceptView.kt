/*
 * Carries a name with accept and reject callbacks for a prompt.
 */
package com.syrorix.framework.event

class ShowAcceptView(val name: String, val accept: () -> Unit, val reject: () -> Unit)
